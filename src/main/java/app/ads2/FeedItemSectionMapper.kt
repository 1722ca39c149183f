/*
 * Maps a feed item's section reference to the current user's Section, reusing or creating it; an
 * item without a section gives null.
 */
package app.ads2

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.FlipboardManager

object FeedItemSectionMapper {
    fun FeedItem.toSection(): Section? {
        return section?.let {
            FlipboardManager.instance.currentUser!!.getOrCreateSection(it.remoteid, it.feedType, it.title, it.service, it.image?.originalURL, false)
        }
    }
}
