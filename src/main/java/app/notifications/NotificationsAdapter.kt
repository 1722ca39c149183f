/*
 * Backs a ListView with PageController rows pushed in by update, which replaces the whole list and
 * redraws. Each row's kind doubles as its view type, so a recycled convertView was always built
 * for the same kind. The last-seen timestamp is loaded from and saved to the global preferences,
 * and setLastSeen redraws so that rows at or before it lose their bold style.
 */
package app.notifications

import android.graphics.Typeface
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.GlobalPrefs
import flipboard.service.Section

/** Lists the notifications of a section; notifications newer than the last one seen are shown in bold. */
class NotificationsAdapter(private val activity: FlipboardActivity) : BaseAdapter() {

    private var rows: List<PageController> = emptyList()
    private var section: Section? = null
    /**
     * Zero when nothing has been seen yet, so every notification starts out bold.
     */
    private var lastSeen: Long = GlobalPrefs.getGlobalSharedPrefs().getLong(PREF_LAST_SEEN, 0L)

    /** The notifications shown, in list order. */
    val items: List<FeedItem>
        get() = rows.filter { it.kind == PageController.KIND_ITEM }.map { it.feedItem }

    fun update(section: Section, rows: List<PageController>) {
        this.section = section
        this.rows = rows
        notifyDataSetChanged()
    }

    /** Remembers [timestamp], the creation time of the newest notification the user has seen. */
    fun setLastSeen(timestamp: Long) {
        // Only moves forward: an older or equal timestamp is ignored, and nothing is written or
        // redrawn.
        if (timestamp > lastSeen) {
            lastSeen = timestamp
            GlobalPrefs.getGlobalSharedPrefs().edit().putLong(PREF_LAST_SEEN, timestamp).apply()
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): PageController = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Must cover every kind value: KIND_ITEM 0, KIND_LOADING 1 and KIND_EMPTY 2.
     */
    override fun getViewTypeCount(): Int = 3

    override fun getItemViewType(position: Int): Int = rows[position].kind

    /**
     * Loading and empty rows cannot be tapped or selected.
     */
    override fun isEnabled(position: Int): Boolean = rows[position].kind == PageController.KIND_ITEM

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        return when (row.kind) {
            PageController.KIND_ITEM -> {
                val view = convertView ?: LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false)
                val item = row.feedItem
                val textView = view.findViewById<TextView>(android.R.id.text1)
                textView.text = item.text
                // Bold only when created strictly after lastSeen; an item whose time equals it
                // counts as seen.
                textView.setTypeface(null, if (item.dateCreated > lastSeen) Typeface.BOLD else Typeface.NORMAL)
                // dateCreated is multiplied by 1000, so it is taken to be in seconds; the relative
                // span is counted in minutes at the finest.
                view.findViewById<TextView>(android.R.id.text2).text =
                    DateUtils.getRelativeTimeSpanString(item.dateCreated * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                view
            }
            // The spinner is centred in a plain frame, built only when there is no recycled view
            // to reuse.
            PageController.KIND_LOADING -> convertView ?: FrameLayout(activity).apply {
                addView(ProgressBar(activity), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            else -> convertView ?: View(activity)
        }
    }

    companion object {
        private const val PREF_LAST_SEEN = "notifications_last_seen"
    }
}
