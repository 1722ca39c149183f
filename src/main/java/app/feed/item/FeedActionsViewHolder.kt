/*
 * Inflates the feed's action bar into a new FrameLayout that becomes the row view and hides its
 * back button. Both the overflow and share buttons open the section menu, passing the tapped
 * button. Binding only sets the title from the section's display title.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.R
import app.ads2.SectionActions
import app.android.util.setTextOrHide
import flipboard.service.Section

/** The actions row at the end of a feed: its title and the section menu. */
class FeedActionsViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_action_bar_v2, FrameLayout(parent.context), true)) {

    private val titleView: TextView = itemView.findViewById(R.id.header_title)
    private val overflowButton: View = itemView.findViewById(R.id.package_action_bar_overflow_button)
    private val shareButton: View = itemView.findViewById(R.id.package_action_bar_share_button)

    init {
        overflowButton.setOnClickListener { actionHandler.openSectionMenu(it, "layout") }
        shareButton.setOnClickListener { actionHandler.openSectionMenu(it, "layout") }
        itemView.findViewById<View>(R.id.package_action_bar_back_button).visibility = View.GONE
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast only enforces the row type; the item itself carries nothing used here.
        packageItem as FeedActionsItem
        titleView.setTextOrHide(section.displayTitle)
    }
}
