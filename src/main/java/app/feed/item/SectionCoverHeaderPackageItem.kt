package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/** The greeting header shown on top of a dynamic "today" feed. */
class SectionCoverHeaderPackageItem(coverItem: SectionCoverItem<FeedItem>) :
    SectionCoverPackageItem2(FeedAdapter.ViewType.FEED_HEADER_TODAY, coverItem)
