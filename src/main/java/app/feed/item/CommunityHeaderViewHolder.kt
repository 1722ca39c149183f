/*
 * Inflates the community header layout and permanently hides its subtitle and metric bar. On bind,
 * it shows the section's title and loads the section image into the background, or hides the
 * background when there is no image URL. Tapping anywhere on the row opens the section detail.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ads2.ImageManager
import app.ads2.SectionActions
import app.android.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.service.Section

/** The header of a community group feed: its title and image; tapping it opens the group's details. */
class CommunityHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_section_header, parent, false)) {

    private val titleView: TextView = itemView.findViewById(R.id.section_header_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.section_header_subtitle)
    private val backgroundView: FLMediaView = itemView.findViewById(R.id.section_header_background)
    private val metricBar: View = itemView.findViewById(R.id.section_header_metric_bar)

    init {
        itemView.setOnClickListener { actionHandler.openSectionDetail("layout") }
        subtitleView.visibility = View.GONE
        metricBar.visibility = View.GONE
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast only enforces the row type, since nothing from the item is read; any other row
        // type throws here.
        packageItem as CommunityHeaderItem
        titleView.setTextOrHide(section.title)
        val imageUrl = section.imageUrl
        if (imageUrl == null) {
            backgroundView.visibility = View.GONE
        } else {
            // Visible is set again because a recycled holder may have hidden the background for an
            // earlier section without an image.
            backgroundView.visibility = View.VISIBLE
            ImageManager.with(itemView.context).load(imageUrl).into(backgroundView)
        }
    }
}
