/*
 * Each bind rebuilds a vertical column with one text view per magazine. Tapping a view opens that
 * magazine's section through SectionLauncher, with "social_card" as the source.
 */
package commentholders

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section

/** Row listing the magazines the item was flipped into; tapping one opens it. */
class RelatedMagazinesViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val column = LinearLayout(view.context)

    init {
        column.orientation = LinearLayout.VERTICAL
        (view as ViewGroup).addView(column)
    }

    fun bind(relatedMagazineList: List<Magazine>, section: Section, feedItem: FeedItem) {
        // Clears the previous rows first, so a recycled holder does not keep magazines from an
        // earlier item.
        column.removeAllViews()
        relatedMagazineList.forEach { magazine ->
            val magazineView = TextView(itemView.context)
            magazineView.text = magazine.title
            magazineView.setOnClickListener {
                // A magazine without a remote id does nothing when tapped.
                val remoteId = magazine.remoteid ?: return@setOnClickListener
                // The title is passed along so the section can open with it.
                SectionLauncher.fromSectionId(remoteId, title = magazine.title).open(itemView.context, "social_card")
            }
            column.addView(magazineView)
        }
    }
}
