/*
 * Wraps a list of messages, which is empty unless one is given.
 */
package flipboard.model

data class UserCommsResponse(
    val results: List<UserCommsItem> = emptyList()
)
