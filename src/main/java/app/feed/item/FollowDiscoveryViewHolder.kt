/*
 * Shows recommended topics in a follow-discovery list whose inflated root view is itself cast to
 * FollowDiscoveryListView. Each bind requires a RecommendedTopicsItem, or it throws
 * ClassCastException. It reapplies the height cap given at construction and passes the section and
 * the item's franchise to the list.
 */
package app.feed.item

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.res3.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.service.Section

class FollowDiscoveryViewHolder internal constructor(context: Context, parent: ViewGroup, private val maxHeight: Int)
    : ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.follow_discovery_list, parent, false)) {
    private val listView: FollowDiscoveryListView = itemView as FollowDiscoveryListView
    private lateinit var recommendedTopicsItem: RecommendedTopicsItem

    override fun bind(packageItem: PackageItem, section: Section) {
        recommendedTopicsItem = packageItem as RecommendedTopicsItem
        listView.maxHeight = maxHeight
        listView.bindTopics(section, recommendedTopicsItem.franchise)
    }
}
