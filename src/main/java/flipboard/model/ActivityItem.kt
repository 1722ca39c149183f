/*
 * Item of kind "activity" that refers to another item; author members are forwarded to author.
 */
package flipboard.model

class ActivityItem<T>(
    core: ItemCore<T>,
    val author: AuthorCore,
    val refersTo: ValidItem<T>
) : ValidItem<T>("activity", core), AuthorInterface by author
