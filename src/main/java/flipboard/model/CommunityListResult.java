/*
 * Holds a list of community Magazine objects as its only field.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.BaseFavorites;

public class CommunityListResult extends BaseFavorites {
	public List<Magazine> communities;
}
