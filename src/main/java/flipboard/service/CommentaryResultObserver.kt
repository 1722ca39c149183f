/*
 * Applies a batch commentary response to the feed items it was requested for, matched by id, then
 * passes the outcome on to the optional outer callback. On error, it logs the batch size before
 * forwarding.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

/** Hands each fetched commentary to the feed item it was asked for, then to [observer]. */
internal class CommentaryResultObserver(
    private val itemsById: Map<String, FeedItem>,
    private val manager: FlipboardManager,
    private val observer: FlapClient.CommentaryCallback?,
    private val ids: List<String>
) : FlapClient.CommentaryCallback {

    override fun onSuccess(result: CommentaryResult) {
        // Entries without an id are dropped, and with duplicate ids the last one wins. A null
        // items list leaves every item as it was.
        val resultsById = result.items?.filter { it.id != null }?.associateBy { it.id } ?: emptyMap()
        for (id in ids) {
            // Ids the response does not mention are skipped, so their item keeps its earlier
            // commentary.
            val commentary = resultsById[id] ?: continue
            itemsById[id]?.setNewCommentary(commentary)
        }
        observer?.onSuccess(result)
    }

    override fun onError(errorMessage: String) {
        manager.log.warn("fetching commentary for %d items failed: %s", ids.size, errorMessage)
        observer?.onError(errorMessage)
    }
}
