/*
 * Observer that runs when a feed item's commentary changes and swaps the toolbar's like menu icon
 * to match whether the item is liked.
 */
package flipboard.gui.actionbar

import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedItem.CommentaryChangedObserver

/**
 * Updates the icon for LIKE state.
 */
class CommentaryListener internal constructor(private val toolbar: FLToolbar, private val service: ConfigService) : CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        val menuItem = toolbar.menu.findItem(FLToolbar.likeId)
        // The update is skipped when the toolbar menu has no like item.
        if (menuItem != null) {
            val liked = item.isLiked
            menuItem.icon = toolbar.getLikeIcon(service, liked)
        }
    }
}
