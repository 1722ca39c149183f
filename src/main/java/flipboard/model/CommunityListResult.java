package flipboard.model;

import java.util.List;

import base.BaseFavorites;

public class CommunityListResult extends BaseFavorites {
	public List<Magazine> communities;
}
