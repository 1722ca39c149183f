package app.feed.item

/** The header row at the top of a community group feed. */
class CommunityHeaderItem : PackageItem(FeedAdapter.ViewType.FEED_HEADER_COMMUNITY, false, false, true), ItemMarker
