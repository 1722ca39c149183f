package app.feed.item

/** The header row at the top of a profile feed. */
class ProfileHeaderItem : PackageItem(FeedAdapter.ViewType.FEED_HEADER_PROFILE, false, false, true), ItemMarker
