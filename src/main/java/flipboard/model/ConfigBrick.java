/*
 * Describes a brick with image URLs at three sizes; getImageURL returns the first non-null of
 * large, medium and small, then the deprecated imageURL.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class ConfigBrick extends BaseFavorites {
	public ConfigSection section;
	public int perRow;
	public String largeURL;
	@Deprecated
	public String imageURL;
	public String mediumURL;
	public String smallURL;
	public int width;
	public int height;
	public boolean videoIcon;
	public boolean showAddButton;
	public boolean showAuthor;
	public boolean showTitle;

	public String getImageURL() {
		return largeURL != null ? largeURL : mediumURL != null ? mediumURL : smallURL != null ? smallURL : imageURL;
	}

	/**
	 * Always false here; a subclass can override it.
	 */
	public boolean isDualBrick() {
		return false;
	}

	public boolean isTripleBrick() {
		return false;
	}
}
