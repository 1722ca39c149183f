/*
 * Holds an author's user id, display name, username and image as public fields.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class Author extends BaseFavorites {
	public String userid;
	public String authorDisplayName;
	public String authorUsername;
	public Image authorImage;
}
