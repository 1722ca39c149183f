package flipboard.service

import flipboard.model.FeedItem

/** Logs which content item an ad was placed next to. */
object AdContentTracker {
    fun markContentItem(section: Section, contentItem: FeedItem?) {
        if (AdManager.log.isEnabled()) {
            AdManager.log.debug("Ad placed next to item %s in %s", contentItem?.id, section.remoteId)
        }
    }
}
