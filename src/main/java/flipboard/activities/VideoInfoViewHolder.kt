/*
 * The secondary constructor builds a vertical LinearLayout and two TextViews, and init attaches
 * the title above the publisher. bind casts the item to CurrentVideoInfoItem and fills both views
 * through setTextOrHide. It also sets a fresh publisher click listener, so a tap uses the link of
 * the latest bound item and does nothing when that item has no author section link.
 */
package flipboard.activities

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.SectionActions
import app.android.util.setTextOrHide

/** Shows the title and publisher of the video now playing; tapping the publisher opens its section. */
class VideoInfoViewHolder private constructor(
    container: LinearLayout,
    private val titleView: TextView,
    private val publisherView: TextView,
    private val actionHandler: SectionActions
) : BaseViewHolder(container) {

    constructor(parent: ViewGroup, actionHandler: SectionActions) : this(
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        },
        TextView(parent.context),
        TextView(parent.context),
        actionHandler
    )

    init {
        container.addView(titleView)
        container.addView(publisherView)
    }

    override fun bind(item: ListItem) {
        // The cast throws ClassCastException for any other ListItem type, so this holder must only
        // be bound to CurrentVideoInfoItem.
        val videoItem = (item as CurrentVideoInfoItem).videoItem
        titleView.setTextOrHide(videoItem.title)
        val publisherLink = videoItem.authorSectionLink
        publisherView.setTextOrHide(publisherLink?.title)
        publisherView.setOnClickListener { publisherLink?.let { actionHandler.openSubsection(it) } }
    }
}
