package flipboard.model.flapresponse

/** Server answer to a query for the users the current user has blocked on a service. */
class BlockedUsersResponse : FlipboardBaseResponse() {
    val items: List<flipboard.model.Author>? = null
}
