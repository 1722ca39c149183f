/*
 * Adapts a VideoItem into a package item and works out its view type and display fields once, when
 * the item is constructed.
 */
package app.feed.item

import app.android.util.nullIfBlank
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.VideoItem

class VideoPackageItem(
        item: VideoItem<FeedItem>,
        size: ValidItem.Size,
        isInGroup: Boolean
) : PackageItemHolder<VideoItem<FeedItem>>(size.toViewType(), item, isInGroup, false) {

    /**
     * Null when there is no image or the image is marked noCrop; otherwise a list holding just
     * that image.
     */
    val images: List<ValidImage>? = item.image?.let {
        if (it.noCrop) null else listOf(it)
    }
    val title = item.title
    /**
     * The match is exact and case-sensitive, so any other value, including null, gives false.
     */
    val isHighQuality = item.contentQuality == "high"
    val authorSectionLink = item.authorSectionLink
    /**
     * Uses the author link's title if nullIfBlank keeps it, and otherwise the source domain
     * treated the same way.
     */
    val sourceName = authorSectionLink?.title?.nullIfBlank() ?: item.sourceDomain?.nullIfBlank()

    companion object Factory {

        // Undefined is first replaced by DEFAULT_ITEM_SIZE. FullPage, Large and Medium map to the
        // medium layout and Small maps to the small one. Any other result throws.
        private fun ValidItem.Size.toViewType() = when (if (this == ValidItem.Size.Undefined) FeedAdapter.DEFAULT_ITEM_SIZE else this) {
            ValidItem.Size.FullPage, ValidItem.Size.Large, ValidItem.Size.Medium -> FeedAdapter.ViewType.ITEM_VIDEO_MEDIUM
            ValidItem.Size.Small -> FeedAdapter.ViewType.ITEM_VIDEO_SMALL
            else -> throw IllegalStateException("Undefined size not handled!")
        }
    }
}
