/*
 * Holds the inflated end-of-list layout for the NO_MORE_VIDEOS row.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import res.LayoutIds

class NoMoreVideosViewHolder(parent: ViewGroup) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.item_no_more_videos, parent, false)) {

    /**
     * The layout has no data in it, so there is nothing to bind.
     */
    override fun bind(listItem: ListItem) {
    }
}
