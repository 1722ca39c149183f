/*
 * Shows a feed header row by putting the bound HeaderItem's title into the inflated header
 * layout's title view.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.android.util.setTextOrHide
import app.res3.IdRes
import res.LayoutIds

class FeedHeaderViewHolder(parent: ViewGroup) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.item_feed_header, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(IdRes.feedHeaderTitleTextView)

    override fun bind(listItem: ListItem) {
        // The cast throws if any ListItem other than a HeaderItem reaches this holder.
        titleView.setTextOrHide((listItem as HeaderItem).title)
    }
}
