/*
 * A DiffUtil callback where items match only as the same instance, so an equal but new TopicInfo
 * counts as a replacement.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem === newItem
    }

    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem == newItem
    }
}
