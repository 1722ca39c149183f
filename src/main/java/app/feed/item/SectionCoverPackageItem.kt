package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/** The cover header of a storyboard package; [isPrivate] marks a package only its owner sees. */
class SectionCoverPackageItem(
    coverItem: SectionCoverItem<FeedItem>,
    val isPrivate: Boolean,
    val hideHeaderBrackets: Boolean
) : SectionCoverPackageItem2(FeedAdapter.ViewType.FEED_HEADER_PACKAGE, coverItem)
