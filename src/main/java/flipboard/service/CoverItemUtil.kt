package flipboard.service

import flipboard.model.FeedItem

/** Checks items that are to stand as a section's cover. */
object CoverItemUtil {
    fun isValidCover(item: FeedItem): Boolean = item.availableImage != null
}
