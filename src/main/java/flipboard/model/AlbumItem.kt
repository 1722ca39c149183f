/*
 * Clickable item of kind "album" with a title, images and a source URL; author members are
 * delegated to author.
 */
package flipboard.model

class AlbumItem<T>(
    core: ItemCore<T>,
    val author: AuthorCore,
    val title: String,
    val description: String?,
    val images: List<ValidImage>,
    sourceUrl: String
) : ValidClickableItem<T>("album", core, sourceUrl), AuthorInterface by author
