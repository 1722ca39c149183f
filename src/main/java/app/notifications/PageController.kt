package app.notifications

import flipboard.model.FeedItem

/** One row of the notifications list: a notification ([KIND_ITEM]), a loading row or the empty-list row. */
class PageController private constructor(val kind: Int, private val item: FeedItem?) {

    /** The notification shown by a [KIND_ITEM] row. */
    val feedItem: FeedItem
        get() = item ?: throw IllegalStateException("Row of kind $kind has no notification")

    companion object {
        const val KIND_ITEM = 0
        const val KIND_LOADING = 1
        const val KIND_EMPTY = 2

        fun fromFeedItem(item: FeedItem): PageController = PageController(KIND_ITEM, item)

        fun loadingItem(): PageController = PageController(KIND_LOADING, null)

        fun emptyItem(): PageController = PageController(KIND_EMPTY, null)
    }
}
