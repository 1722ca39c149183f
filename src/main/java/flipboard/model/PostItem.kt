/*
 * Clickable item of type "post" that forwards author and post members to the given AuthorCore and
 * PostItemCore by delegation.
 */
package flipboard.model

open class PostItem<T>(
        core: ItemCore<T>,
        sourceUrl: String,
        author: AuthorCore,
        postItemCore: PostItemCore<T>
) : ValidClickableItem<T>("post", core, sourceUrl), AuthorInterface by author, PostItemInterface<T> by postItemCore
