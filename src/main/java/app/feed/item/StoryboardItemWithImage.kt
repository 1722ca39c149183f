package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionLinkItem

/** A storyboard section link shown as a large card with its tile [image]. */
class StoryboardItemWithImage(
    val sectionLinkItem: SectionLinkItem<FeedItem>,
    override val isInGroup: Boolean
) : PackageItem(FeedAdapter.ViewType.ITEM_SECTION_STORYBOARD, false, true, true), GroupMember {
    val item: FeedItem
        get() = sectionLinkItem.legacyItem
    val image: Image? = sectionLinkItem.legacyItem.section?.tileImage
}
