package app.viewhistory

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem

/** One viewed item as stored in the `view_history` table; [key] orders the pages of the history. */
class ViewHistoryItem(
    val id: String,
    val timeViewed: Long,
    val validItem: ValidItem<FeedItem>,
    val title: String?,
    val publisherName: String?,
    val domainName: String?,
    val itemType: String
) {
    val key: Long
        get() = timeViewed

    companion object {
        /** The history entry for viewing [item] now, or null when the item cannot be shown in the history. */
        fun fromFeedItem(item: FeedItem): ViewHistoryItem? {
            val validItem = item.toValidItem() ?: return null
            return ViewHistoryItem(
                validItem.id,
                System.currentTimeMillis(),
                validItem,
                ViewHistoryHelper.getItemTitle(validItem),
                ViewHistoryHelper.getSourceName(validItem),
                validItem.sourceDomain,
                validItem.type
            )
        }

        fun diffCallback(): DiffUtil.ItemCallback<ViewHistoryItem> = object : DiffUtil.ItemCallback<ViewHistoryItem>() {
            override fun areItemsTheSame(oldItem: ViewHistoryItem, newItem: ViewHistoryItem): Boolean = oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: ViewHistoryItem, newItem: ViewHistoryItem): Boolean =
                oldItem.id == newItem.id && oldItem.timeViewed == newItem.timeViewed && oldItem.title == newItem.title
        }
    }
}
