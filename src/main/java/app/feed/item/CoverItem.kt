/*
 * Computes, once at construction, what a carousel cover shows for one item by checking its
 * concrete item type: image, title, video duration, author link and image, publisher name and
 * partner badge. Item types outside the listed ones get a null image and title.
 */
package app.feed.item

import app.ads2.TimeFormatter
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

/** One item of a home carousel cover, with what the cover shows of it; a storyboard counts as [isUnlocked]. */
class CoverItem(val validItem: ValidItem<FeedItem>) {

    val image: ValidImage? = when (validItem) {
        is PostItem -> validItem.images?.firstOrNull()
        is VideoItem -> validItem.image
        is AlbumItem -> validItem.images.firstOrNull()
        is ImageItem -> validItem.image
        is SectionLinkItem -> validItem.image
        is AudioItem -> validItem.albumArtImage
        else -> null
    }

    val title: String? = when (validItem) {
        is PostItem -> validItem.title
        is VideoItem -> validItem.title
        is AlbumItem -> validItem.title
        is ImageItem -> validItem.title
        is SectionLinkItem -> validItem.title
        is AudioItem -> validItem.title
        is StatusItem -> validItem.text
        else -> null
    }

    val hasVideo: Boolean = validItem is VideoItem

    val durationText: CharSequence? = (validItem as? VideoItem)?.duration?.let { TimeFormatter.formatDuration(it) }

    /**
     * True only for a section link that points at a storyboard section; every other item type
     * gives false.
     */
    val isUnlocked: Boolean = validItem is SectionLinkItem && validItem.isStoryboardSection

    val sectionLink: ValidSectionLink? = (validItem as? AuthorInterface)?.authorSectionLink

    val coverImage: ValidImage? = (validItem as? AuthorInterface)?.authorImage

    /**
     * Falls back from the author link's title to the author display name, then to the item's
     * source domain. For example, an item with no author link but with an author name uses that
     * name.
     */
    val publisherName: String? = sectionLink?.title
        ?: (validItem as? AuthorInterface)?.authorDisplayName
        ?: validItem.sourceDomain

    fun hasBadge(): Boolean = validItem.legacyItem.getArticlePartnerID() != null
}
