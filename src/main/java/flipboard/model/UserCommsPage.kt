/*
 * One page of a multi-page message, with an optional dark-mode image.
 */
package flipboard.model

data class UserCommsPage(
    val id: String,
    val title: String?,
    val subtitle: String?,
    val text: String?,
    val image: Image?,
    val darkImage: Image?
)
