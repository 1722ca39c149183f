/*
 * Stacks the title, count and share views in a vertical column added to the given view. There are
 * two ways to bind. bind takes a section and a feed item and clears any result item, so the share
 * view shows. bindCommentaryResultItem takes the result's item and its count and hides the share
 * view. Both end in refresh, which can also be called on its own to redraw after the data changes.
 */
package commentholders

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section
import resources.R

/** Header row of the comments list: the item's title, its comment count and a share action. */
class HeaderViewHolder(private val listener: Listener, view: View) : RecyclerView.ViewHolder(view) {

    interface Listener {
        fun shareCard(activity: FlipboardActivity, isRetitle: Boolean)
    }

    private val titleView = TextView(view.context)
    private val countView = TextView(view.context)
    private val shareView = TextView(view.context)

    private var section: Section? = null
    private var item: FeedItem? = null
    private var resultItem: CommentaryResult.Item? = null

    init {
        val column = LinearLayout(view.context)
        column.orientation = LinearLayout.VERTICAL
        column.addView(titleView)
        column.addView(countView)
        column.addView(shareView)
        shareView.setText(R.string.share)
        // The activity is looked up from the view's context at click time, and share always passes
        // false for isRetitle.
        shareView.setOnClickListener { listener.shareCard(itemView.findActivity(), false) }
        (view as ViewGroup).addView(column)
    }

    fun bind(section: Section?, item: FeedItem) {
        this.section = section
        this.item = item
        // Clearing the result item makes refresh use the item's own commentary count and show the
        // share view.
        this.resultItem = null
        refresh()
    }

    fun bindCommentaryResultItem(resultItem: CommentaryResult.Item) {
        this.resultItem = resultItem
        // The item is replaced by the result's item; the section from an earlier bind is kept.
        this.item = resultItem.item
        refresh()
    }

    fun refresh() {
        val feedItem = item
        // The title falls back from the stripped title, to the plain text, to the section title,
        // and is null if all three are missing.
        titleView.text = feedItem?.strippedTitle ?: feedItem?.plainText ?: section?.title
        // The result item's count wins, then the item's commentary count, then 0: a result with 5
        // shows 5, and with no result and no commentary the count is 0, which uses the plural
        // string.
        val count = resultItem?.commentCount ?: feedItem?.commentary?.commentCount ?: 0
        val format = itemView.resources.getString(if (count == 1) R.string.comment_count_singular else R.string.comment_count_plural)
        countView.text = String.format(format, count)
        // The share view is shown only after bind, never after bindCommentaryResultItem.
        shareView.visibility = if (resultItem == null) View.VISIBLE else View.GONE
    }
}
