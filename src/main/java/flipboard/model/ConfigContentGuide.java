/*
 * Groups a content guide's editions and folder sections into two lists.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.BaseFavorites;

public class ConfigContentGuide extends BaseFavorites {
	public List<ConfigEdition> editions;
	public List<ConfigFolder> sections;
}
