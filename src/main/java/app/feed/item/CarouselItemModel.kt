/*
 * Turns a post, audio, video or album item into a carousel model for the feed adapter. The
 * constructor defaults run first: they collect up to three images, then settle the display size
 * from the requested size, the first image and the parent's size. That resolved size picks the
 * view type and full-page flag passed to PackageItemHolder. The init block then reads the title,
 * excerpt, quality flag, author link and source name for each of the four item types, and any
 * other type throws IllegalStateException.
 */
package app.feed.item

import app.feed.item.FeedAdapter.ViewType
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import app.android.util.nullIfBlank
import app.android.util.nullIfEmpty

/**
 * Default arguments are evaluated left to right, so images exists before resolvedSize reads its
 * first element. A caller who passes images explicitly also changes which image decides whether a
 * full page is allowed.
 */
class CarouselItemModel(
        item: ValidItem<FeedItem>,
        size: ValidItem.Size,
        val number: Int?,
        isInGroup: Boolean,
        parentWidth: Int,
        parentHeight: Int,
        val images: List<ValidImage>? = collectImagesFor(item),
        resolvedSize: ValidItem.Size = resolveItemSize(item, images?.firstOrNull(), size, parentWidth, parentHeight)
) : PackageItemHolder<ValidItem<FeedItem>>(toLayoutType(resolvedSize), item, isInGroup, resolvedSize == ValidItem.Size.FullPage) {
    val title: String?
    val excerpt: String?
    val highQuality: Boolean
    val authorSectionLink: ValidSectionLink?
    val sourceName: String?

    private var selected: Boolean = false

    init {
        // Audio joins the non-null artist and title with " - ". Artist "A" and title "B" give "A -
        // B", artist "A" with no title gives "A", and both missing give an empty string rather
        // than null.
        title = when (item) {
            is PostItem<*> -> item.title
            is AudioItem<*> -> listOfNotNull(item.artist, item.title).joinToString(" - ")
            is VideoItem<*> -> item.title
            is AlbumItem<*> -> item.title
            else -> throw IllegalStateException("Invalid item type for ${CarouselItemModel::class.java.simpleName}")
        }
        // Video items never have an excerpt.
        excerpt = when (item) {
            is PostItem<*> -> item.excerpt
            is AudioItem<*> -> item.description
            is VideoItem<*> -> null
            is AlbumItem<*> -> item.description
            else -> throw IllegalStateException("Invalid item type for ${CarouselItemModel::class.java.simpleName}")
        }
        // Exact, case-sensitive match; a null or differently cased contentQuality gives false.
        highQuality = item.contentQuality == "high"
        authorSectionLink = when (item) {
            is PostItem<*> -> item.authorSectionLink
            is AudioItem<*> -> item.authorSectionLink
            is VideoItem<*> -> item.authorSectionLink
            is AlbumItem<*> -> item.authorSectionLink
            else -> throw IllegalStateException("Invalid item type for ${CarouselItemModel::class.java.simpleName}")
        }
        // A blank author title falls back to the source domain. Title "  " with domain "x.com"
        // gives "x.com", and if both are blank or null the result is null.
        sourceName = authorSectionLink?.title?.nullIfBlank() ?: item.sourceDomain?.nullIfBlank()
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean = selected

    companion object {
        /** The size to show an item at: an undefined size falls back to the feed default, and a full page needs a laid-out parent and an image fit for it. */
        private fun resolveItemSize(item: ValidItem<FeedItem>, image: ValidImage?, size: ValidItem.Size, parentWidth: Int, parentHeight: Int): ValidItem.Size {
            val wanted = if (size == ValidItem.Size.Undefined) FeedAdapter.DEFAULT_ITEM_SIZE else size
            if (wanted != ValidItem.Size.FullPage) return wanted
            // A full page is refused for audio, for a missing or unsuitable image, and before the
            // parent has a size. FullPage requested with parentWidth 0 gives Large.
            val fitsFullPage = item !is AudioItem<*> && image != null && image.isSuitableForFullPage && parentWidth > 0 && parentHeight > 0
            return if (fitsFullPage) ValidItem.Size.FullPage else ValidItem.Size.Large
        }

        /**
         * Posts keep at most three images and turn an empty list into null. Albums keep at most
         * three but an empty list stays empty. A video image is dropped when noCrop is set, so
         * such videos have no images.
         */
        @Suppress("UNCHECKED_CAST")
        private fun collectImagesFor(item: ValidItem<FeedItem>): List<ValidImage>? = when (item) {
            is PostItem<*> -> item.images?.take(3)?.nullIfEmpty()
            is AudioItem<*> -> item.albumArtImage?.let { listOf(it) }
            is VideoItem<*> -> item.image?.takeIf { !it.noCrop }?.let { listOf(it) }
            is AlbumItem<*> -> item.images.take(3)
            else -> throw IllegalStateException("Invalid item type for ${CarouselItemModel::class.java.simpleName}")
        }

        /**
         * Undefined throws here; from the constructor this is only reached after resolveItemSize
         * has swapped Undefined for FeedAdapter.DEFAULT_ITEM_SIZE.
         */
        fun toLayoutType(size: ValidItem.Size) = when (size) {
            ValidItem.Size.Small -> ViewType.ITEM_POST_SMALL
            ValidItem.Size.Medium -> ViewType.ITEM_POST_MEDIUM
            ValidItem.Size.Large -> ViewType.ITEM_POST_LARGE
            ValidItem.Size.FullPage -> ViewType.ITEM_POST_FULL_PAGE
            else -> throw IllegalStateException("Undefined size not handled!")
        }
    }
}
