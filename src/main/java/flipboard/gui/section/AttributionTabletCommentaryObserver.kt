/*
 * Posts a refresh of the held AttributionTablet's subtitle to the main thread whenever a feed
 * item's commentary changes.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.AppManager

class AttributionTabletCommentaryObserver(private val attributionTablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        AppManager.instance.postToMain {
            AttributionTablet.refreshSubtitle(attributionTablet)
        }
    }
}
