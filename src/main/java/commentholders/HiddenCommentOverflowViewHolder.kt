/*
 * bind stores the overflow item and shows the hidden label joined by " · " to the number of hidden
 * comments. A tap passes the stored item to the listener.
 */
package commentholders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import comment.HiddenCommentOverflowItem
import resources.R

/** Row standing for an item's hidden comments; tapping it reveals them. */
class HiddenCommentOverflowViewHolder(private val listener: Listener, view: View) : RecyclerView.ViewHolder(view) {

    interface Listener {
        fun showHiddenComments(hiddenCommentOverflow: HiddenCommentOverflowItem)
    }

    private val textView = TextView(view.context)
    private var item: HiddenCommentOverflowItem? = null

    init {
        (view as ViewGroup).addView(textView)
        // Before the first bind the item is null, so a tap does nothing.
        view.setOnClickListener { item?.let { listener.showHiddenComments(it) } }
    }

    fun bind(item: HiddenCommentOverflowItem) {
        this.item = item
        // The count is the size of the hidden list, so 2 hidden comments fill the plural format
        // with 2.
        val count = item.hiddenCommentsList.size
        val format = itemView.resources.getString(if (count == 1) R.string.comment_count_singular else R.string.comment_count_plural)
        textView.text = itemView.resources.getString(R.string.action_hidden) + " · " + String.format(format, count)
    }

    companion object {
        val layout: Int = R.layout.social_card_activity_comment_overflow
    }
}
