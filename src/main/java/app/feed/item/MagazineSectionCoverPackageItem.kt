package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/** The cover header of a magazine feed; [isImageHidden] suppresses the cover image. */
class MagazineSectionCoverPackageItem(
    coverItem: SectionCoverItem<FeedItem>,
    val isImageHidden: Boolean
) : SectionCoverPackageItem2(FeedAdapter.ViewType.FEED_HEADER_MAGAZINE, coverItem) {
    val imageUrl: String? = image?.getLargestAvailableUrl()
    val subtitle: String?
        get() = description
}
