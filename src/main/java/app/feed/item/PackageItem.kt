package app.feed.item

/**
 * Base class representing the data needed to create an individual feed view.
 * @param viewType Used to determine which [ItemViewHolder] to create
 * @param isFullPage Indicates the item takes up a full page
 * @param allowShowTopDivider Indicates the item may show a divider above it
 * @param allowShowBottomDivider Indicates the item may show a divider below it
 */
sealed class PackageItem(
    val viewType: FeedAdapter.ViewType,
    val isFullPage: Boolean,
    val allowShowTopDivider: Boolean,
    val allowShowBottomDivider: Boolean
) {
    /**
     * These three read the constructor flags unchanged; nothing here adjusts them per position.
     */
    val fullPage: Boolean
        get() = isFullPage

    val showTopDivider: Boolean
        get() = allowShowTopDivider

    val showBottomDivider: Boolean
        get() = allowShowBottomDivider

    /** How many content items the row shows. */
    val size: Int
        get() = when (this) {
            is ItemListProvider -> items.size
            is PackageItemHolder<*> -> 1
            else -> 0
        }
}
