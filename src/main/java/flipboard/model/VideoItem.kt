/*
 * Base class for video items. It fixes the type to TYPE_VIDEO and forwards author members to the
 * given AuthorCore.
 */
package flipboard.model

abstract class VideoItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val description: String?,
    val image: ValidImage?,
    val author: AuthorCore,
    val duration: Long? = null
) : ValidClickableItem<T>(TYPE_VIDEO, core, sourceUrl), AuthorInterface by author
