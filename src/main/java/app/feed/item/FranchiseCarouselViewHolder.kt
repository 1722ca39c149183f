/*
 * Builds, in code, a vertical container holding a title and a horizontal scroller around a row.
 * Each bind clears the row and inflates one section-link view per franchise item, binds it to the
 * section and routes its taps to the action handler with that item.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.ads2.SectionActions
import app.android.util.setTextOrHide
import flipboard.gui.section.item.ItemView
import flipboard.service.Section

/** A franchise shown as a title above a horizontally scrolling row of its section links. */
class FranchiseCarouselViewHolder private constructor(
    container: LinearLayout,
    private val titleView: TextView,
    private val itemsRow: LinearLayout,
    private val actionHandler: SectionActions
) : ItemViewHolder(container) {

    constructor(parent: ViewGroup, actionHandler: SectionActions) : this(
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        },
        TextView(parent.context),
        LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL },
        actionHandler
    )

    init {
        container.addView(titleView)
        val scroller = HorizontalScrollView(container.context)
        scroller.addView(itemsRow)
        container.addView(scroller)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val carousel = packageItem as FranchiseCarouselItem
        titleView.setTextOrHide(carousel.title)
        // Clearing first keeps a recycled holder from piling up views of an earlier franchise;
        // child views are inflated anew on each bind.
        itemsRow.removeAllViews()
        val inflater = LayoutInflater.from(itemView.context)
        for (item in carousel.items) {
            // Inflating with the row as parent but without attaching gives the view the row's
            // layout params; the cast requires the layout root to be an ItemView.
            val itemView = inflater.inflate(R.layout.section_link_item_view, itemsRow, false)
            (itemView as ItemView).bind(section, section, item.legacyItem)
            itemView.setOnClickListener { actionHandler.onItemClicked(item, it, "layout") }
            itemsRow.addView(itemView)
        }
    }
}
