package flipboard.model

import androidx.recyclerview.widget.DiffUtil

/**
 * Compares feed items by id, and their contents by equality.
 */
class FeedItemDiffCallback internal constructor() : DiffUtil.ItemCallback<FeedItem>() {
    override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
        // Two items whose ids are both null count as the same item.
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
        // DiffUtil calls this only after areItemsTheSame has returned true.
        return oldItem == newItem
    }
}
