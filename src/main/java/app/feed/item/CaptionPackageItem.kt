/*
 * Picks the row's view type from what the status captions. A section link gets the section layout.
 * Otherwise the Small size gets the small layout and every other size gets the medium one,
 * including when nothing is captioned.
 */
package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem

/** A status row: the [caption] status, over the [captionedItem] it comments on when there is one. */
class CaptionPackageItem(
    caption: StatusItem<FeedItem>,
    val captionedItem: ValidItem<FeedItem>?,
    size: ValidItem.Size,
    val number: Int?,
    isInGroup: Boolean
) : PackageItemHolder<StatusItem<FeedItem>>(viewTypeFor(captionedItem, size), caption, isInGroup) {

    private companion object {
        fun viewTypeFor(captionedItem: ValidItem<FeedItem>?, size: ValidItem.Size): FeedAdapter.ViewType = when {
            captionedItem is SectionLinkItem -> FeedAdapter.ViewType.ITEM_STATUS_SECTION
            size == ValidItem.Size.Small -> FeedAdapter.ViewType.ITEM_STATUS_SMALL
            else -> FeedAdapter.ViewType.ITEM_STATUS_MEDIUM
        }
    }
}
