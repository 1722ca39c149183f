package flipboard.model;

import java.util.List;

/** One page of a list of users (followers, suggested follows); {@code pageKey} is null on the last page. */
public class UserListResult extends BaseFavorites {
	public List<FeedSectionLink> items;
	public String pageKey;
}
