/*
 * Fills the today tab header with a greeting built from the context and the header item's
 * description.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.AttributionText
import app.android.util.setTextOrHide
import app.res3.IdRes
import app.res3.StringIds
import flipboard.service.Section

class TodayTabViewHolder(parent: ViewGroup) : ItemViewHolder(
    LayoutInflater.from(parent.context).inflate(StringIds.feed_header_today_tab, parent, false)
) {

    private lateinit var sectionHeaderItem: SectionCoverHeaderPackageItem
    private val titleView: TextView = itemView.findViewById(IdRes.feed_header_today_tab_title)
    private val descriptionView: TextView = itemView.findViewById(IdRes.feed_header_today_tab_description)

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any other item type throws ClassCastException here. The cast item is kept in a lateinit
        // field, so it is set only after the first bind.
        sectionHeaderItem = packageItem as SectionCoverHeaderPackageItem
        titleView.text = AttributionText.buildGreeting(itemView.context)
        // The description view is hidden when there is no description to show.
        descriptionView.setTextOrHide(sectionHeaderItem.description)
    }

}
