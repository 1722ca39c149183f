package flipboard.service

import flipboard.model.FeedItem

/** Ends a mark-as-read request: sent items leave the pending queue on success (items queued meanwhile are sent next), and stay queued on error. */
internal class MarkReadResultObserver(
    private val items: List<FeedItem>,
    private val manager: FlipboardManager,
    private val section: Section
) : FlapClient.FlapCallback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        for (item in items) {
            val id = item.id ?: continue
            manager.pendingReadItems.remove(id)
        }
        manager.markReadInProgress.set(false)
        if (manager.pendingReadItems.isNotEmpty()) {
            manager.markRead(section, null)
        }
    }

    override fun onError(errorMessage: String) {
        manager.log.warn("marking items read failed: %s", errorMessage)
        manager.markReadInProgress.set(false)
    }
}
