/*
 * Holds one text view. Each bind sets the label and a click handler. A click sets the mention
 * suggester's itemReplyingTo to the thread's item, then focuses the comment input and shows the
 * soft keyboard.
 */
package commentholders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.android.util.BottomSheetUtil
import comment.MentionSuggester
import flipboard.model.FeedItem
import resources.R

/** Reply button under a comment thread: starts a reply to the thread's item in the comment input. */
class ReplyToThreadViewHolder(private val context: Context, view: View) : RecyclerView.ViewHolder(view) {

    private val textView = TextView(context)

    init {
        (view as ViewGroup).addView(textView)
    }

    fun bind(feedItem: FeedItem, commentaryHandler: MentionSuggester, commentCount: Int, isMainConversation: Boolean) {
        // The main conversation, or a thread with no comments, shows only the reply label;
        // otherwise the count is appended, so 3 comments give the reply label, " · ", and the
        // plural format filled with 3.
        textView.text = if (isMainConversation || commentCount == 0) {
            context.getString(R.string.comment_reply)
        } else {
            val format = context.getString(if (commentCount == 1) R.string.comment_count_singular else R.string.comment_count_plural)
            context.getString(R.string.comment_reply) + " · " + String.format(format, commentCount)
        }
        // The listener is replaced on each bind, so a recycled holder replies to the item it
        // currently shows.
        itemView.setOnClickListener {
            commentaryHandler.itemReplyingTo = feedItem
            // With no comment input, only the reply target is set.
            commentaryHandler.commentInput?.let { input ->
                input.requestFocus()
                BottomSheetUtil.showSoftKeyboard(context, input, 1)
            }
        }
    }
}
