package app.feed.item

/** Stands in for [itemRow] while its item is hidden, for the given [reason]. */
class HiddenCommentOverflowItem(val itemRow: ItemRow, val reason: Int) :
    PackageItem(FeedAdapter.ViewType.HIDDEN_ITEM, false, true, true)
