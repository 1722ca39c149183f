/*
 * A recycler view holder that keeps its TopicTagView as a typed property.
 */
package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

class TopicTagViewHolder(val topicTagView: TopicTagView) : RecyclerView.ViewHolder(topicTagView)
