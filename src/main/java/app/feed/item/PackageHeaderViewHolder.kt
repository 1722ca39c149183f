/*
 * Inflates the community section header once and, on each bind, fills it from a
 * SectionCoverPackageItem2. Title and description are shown or hidden by setTextOrHide, and the
 * background image loads through ImageManager unless showImage is false or the cover has no image.
 * The click listener and the hidden metric bar are set up once in the constructor, so bind only
 * touches the text and image views.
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

/** The cover header of a package feed: its image, title and description; tapping it opens the package cover. */
open class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions, private val showImage: Boolean = true) :
    ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_section_header, parent, false)) {

    private val titleView: TextView = itemView.findViewById(R.id.section_header_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.section_header_subtitle)
    private val backgroundView: FLMediaView = itemView.findViewById(R.id.section_header_background)

    init {
        itemView.setOnClickListener { actionHandler.openMagazineCover() }
        // This holder never fills the metric bar, so it is hidden once and stays hidden for every
        // bind.
        itemView.findViewById<View>(R.id.section_header_metric_bar).visibility = View.GONE
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if the adapter binds a row that is not a
        // SectionCoverPackageItem2.
        val header = packageItem as SectionCoverPackageItem2
        titleView.setTextOrHide(header.title)
        subtitleView.setTextOrHide(header.description)
        val image = header.image
        if (!showImage || image == null) {
            backgroundView.visibility = View.GONE
        } else {
            backgroundView.visibility = View.VISIBLE
            ImageManager.with(itemView.context).load(image).into(backgroundView)
        }
    }
}
