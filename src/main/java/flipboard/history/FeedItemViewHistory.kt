package flipboard.history

/** The row type of the `view_history` table. */
typealias FeedItemViewHistory = app.viewhistory.ViewHistoryItem
