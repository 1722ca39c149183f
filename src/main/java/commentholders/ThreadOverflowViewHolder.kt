/*
 * Shows how many comment threads remain; a tap notifies the listener, which receives no row data.
 */
package commentholders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import resources.R

/** Row telling how many more comment threads there are; tapping it shows them all. */
class ThreadOverflowViewHolder(private val listener: Listener, view: View) : RecyclerView.ViewHolder(view) {

    interface Listener {
        fun onThreadOverflowTapped()
    }

    private val textView = TextView(view.context)

    init {
        (view as ViewGroup).addView(textView)
        view.setOnClickListener { listener.onThreadOverflowTapped() }
    }

    fun bind(threadOverflowCount: Int) {
        // A count of 1 picks the singular string and any other count the plural, so 4 fills the
        // plural format with 4.
        val format = itemView.resources.getString(if (threadOverflowCount == 1) R.string.comment_count_singular else R.string.comment_count_plural)
        textView.text = String.format(format, threadOverflowCount)
    }
}
