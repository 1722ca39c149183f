package qi

import flipboard.model.FeedItem

/** Tells whether a feed item links to the section with a given remote id. */
object RemoteItemChecker {
    fun matches(item: FeedItem, remoteId: String): Boolean =
        item.sectionLinks?.any { it.remoteid == remoteId } == true
}
