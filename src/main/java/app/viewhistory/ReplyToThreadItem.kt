/*
 * Builds its two text views in code and adds them to the given view only when that view is a
 * ViewGroup. bind stores the history item, so the click listener set once opens whatever was bound
 * last, with the view_history nav source.
 */
package app.viewhistory

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActions
import app.android.util.setTextOrHide
import flipboard.service.Section

/** A view history row: the item's title over its publisher; a tap opens the item. */
class ReplyToThreadItem(
    view: View,
    private val actionHandler: SectionActions,
    private val section: Section
) : RecyclerView.ViewHolder(view) {

    private val titleView = TextView(view.context).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    private val publisherView = TextView(view.context).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    /**
     * Null until the first bind, so a tap before then does nothing.
     */
    private var item: ViewHistoryItem? = null

    init {
        // 16 dp converted to pixels, with half of it used vertically; for example, at density 2
        // that is 32 px at the sides and 16 px at the top and bottom.
        val padding = (view.resources.displayMetrics.density * 16).toInt()
        val content = LinearLayout(view.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
            addView(titleView)
            addView(publisherView)
        }
        (view as? ViewGroup)?.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The clicked view is passed on together with the item's ValidItem.
        view.setOnClickListener { clicked -> item?.let { actionHandler.onItemClicked(it.validItem, clicked, NAV_FROM) } }
    }

    fun bind(historyItem: ViewHistoryItem) {
        item = historyItem
        // The domain name stands in for a missing title or publisher, so a row can show it in both
        // lines.
        titleView.setTextOrHide(historyItem.title ?: historyItem.domainName)
        publisherView.setTextOrHide(historyItem.publisherName ?: historyItem.domainName)
    }

    private companion object {
        const val NAV_FROM = "view_history"
    }
}
