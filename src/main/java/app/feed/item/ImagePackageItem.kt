package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidItem

/** An image item, shown full page when [size] asks for it; the image loads at [imageLoadWidth] x [imageLoadHeight]. */
class ImagePackageItem(
    item: ImageItem<FeedItem>,
    size: ValidItem.Size,
    isInGroup: Boolean,
    val imageLoadWidth: Int,
    val imageLoadHeight: Int
) : PackageItemHolder<ImageItem<FeedItem>>(
    if (size == ValidItem.Size.FullPage) FeedAdapter.ViewType.ITEM_IMAGE_FULL_PAGE else FeedAdapter.ViewType.ITEM_IMAGE,
    item,
    isInGroup,
    size == ValidItem.Size.FullPage
)
