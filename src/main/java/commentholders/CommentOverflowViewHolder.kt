/*
 * Builds its row in code by adding a text view and a hidden progress bar to the given view, which
 * must be a ViewGroup. bind stores the result item and shows the overflow count. A tap passes the
 * holder itself to the listener, which can then read resultItem and show loadingIndicator.
 */
package commentholders

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.CommentaryResult
import resources.R

/** Row telling how many comments of an item are not shown yet; tapping it loads them. */
class CommentOverflowViewHolder(private val listener: Listener, view: View) : RecyclerView.ViewHolder(view) {

    interface Listener {
        fun loadOverflowComments(commentOverflowHolder: CommentOverflowViewHolder)
    }

    /**
     * Set only by bind; null until the first bind.
     */
    var resultItem: CommentaryResult.Item? = null
        private set

    private val textView = TextView(view.context)
    /**
     * Public so the listener can show it while comments load; bind hides it again.
     */
    val loadingIndicator: View = ProgressBar(view.context)

    init {
        // Throws ClassCastException if the view passed in is not a ViewGroup.
        val group = view as ViewGroup
        group.addView(textView)
        loadingIndicator.visibility = View.GONE
        // The gravity in these FrameLayout params places the spinner at the end, vertically
        // centred.
        group.addView(loadingIndicator, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        view.setOnClickListener { listener.loadOverflowComments(this) }
    }

    fun bind(resultItem: CommentaryResult.Item, overflowCount: Int) {
        this.resultItem = resultItem
        // Exactly 1 picks the singular string, and any other count, including 0, picks the plural;
        // a count of 3 fills the plural format with 3.
        val format = itemView.resources.getString(if (overflowCount == 1) R.string.comment_count_singular else R.string.comment_count_plural)
        textView.text = String.format(format, overflowCount)
        // Reset on every bind so that a recycled holder does not keep the spinner from an earlier
        // row.
        loadingIndicator.visibility = View.GONE
    }
}
