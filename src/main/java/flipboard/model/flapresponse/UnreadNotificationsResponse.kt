package flipboard.model.flapresponse

/** Server answer to an unread-notifications query: the number of unread notifications per section remote id. */
class UnreadNotificationsResponse(val unreadCounts: Map<String, Int>? = null) : FlipboardBaseResponse() {
    fun getUnreadCount(remoteId: String?): Int = remoteId?.let { unreadCounts?.get(it) } ?: 0
}
