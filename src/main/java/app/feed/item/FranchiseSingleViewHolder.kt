/*
 * Binds the row's single section link into the inflated item view and keeps the row. The click
 * listener, set once at creation, therefore opens whichever link was bound last, and taps before
 * any bind do nothing.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import app.R
import app.ads2.SectionActions
import flipboard.gui.section.item.ItemView
import flipboard.service.Section

/** A franchise shown as its single section link; tapping it opens the linked section. */
class FranchiseSingleViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section_link_item_view, parent, false)) {

    private var single: FranchiseSingleItem? = null

    init {
        itemView.setOnClickListener { view -> single?.let { actionHandler.onItemClicked(it.sectionLinkItem, view, "layout") } }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val item = packageItem as FranchiseSingleItem
        single = item
        (itemView as ItemView).bind(section, section, item.sectionLinkItem.legacyItem)
    }
}
