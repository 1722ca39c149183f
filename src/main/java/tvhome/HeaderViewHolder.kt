/*
 * Shows a group title, and shows the view-all button only when the bound row has a section link;
 * clicking the button forwards that link to the event handler.
 */
package tvhome

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.res3.IdRes
import app.res3.StringIds

class HeaderViewHolder(parent: ViewGroup, eventHandler: TvHomeView.ItemEventHandler) : TvViewHolder(
    LayoutInflater.from(parent.context).inflate(
        StringIds.tv_home_group_header,
        parent, false
    )
) {

    private val titleView: TextView = itemView.findViewById<TextView>(IdRes.tv_home_group_header_title)!!
    private val viewAllButton: View = itemView.findViewById<View>(IdRes.tv_home_group_header_view_all)!!

    private lateinit var groupHeaderItem: HeaderRow

    init {
        // The listener is set once and reads whichever row was bound last, so a recycled holder
        // opens its current link.
        viewAllButton.setOnClickListener { groupHeaderItem.sectionLink?.let(eventHandler::onSectionLinkClick) }
    }

    override fun bind(row: TvRow) {
        val header = row as HeaderRow
        groupHeaderItem = header
        titleView.text = header.title
        viewAllButton.visibility = if (header.sectionLink != null) View.VISIBLE else View.GONE
    }
}
