/*
 * Renders a tappable "see more" row that opens the franchise's linked subsection. At construction
 * the layout's label is reformatted once with formatTitleWords. bind only stores the franchise
 * item from a SeeMorePackageItem, so a tap before the first bind hits the uninitialized lateinit
 * property. Taps do nothing when sectionLink is null.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActions
import app.ads2.formatTitleWords
import app.res3.R
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.service.Section

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section_cover_see_more, parent, false)) {
    private lateinit var franchiseItem: FranchiseItem<FeedItem>
    private val seeMoreTextView: TextView = itemView.findViewById(R.id.package_see_more_text)

    init {
        itemView.setOnClickListener { onSeeMoreClick(it) }
        seeMoreTextView.text = seeMoreTextView.text.formatTitleWords()
    }

    private fun onSeeMoreClick(view: View) {
        franchiseItem.sectionLink?.let { actionHandler.openSubsection(it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as SeeMorePackageItem
        franchiseItem = packageItem.franchiseItem
    }
}
