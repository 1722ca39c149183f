/*
 * Package item for the feed actions row, carrying an isEdition flag that is false by default.
 */
package app.feed.item

class FeedActionsItem(val isEdition:Boolean = false) : PackageItem(FeedAdapter.ViewType.FEED_ACTIONS, false, true, false)
