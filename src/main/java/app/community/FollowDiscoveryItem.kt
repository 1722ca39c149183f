/*
 * Wraps a FollowDiscoveryListView as a feed ItemView that shows recommended topics from a
 * FranchiseItem. bind must run before onItemActivated, because it sets the lateinit section and
 * stores the item that getItem returns. Activation then logs a display to the optional listener
 * and stamps the section's last-shown time.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import listeners.ActiveStateListener
import app.res3.StringIds
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewTracker as FlintClient
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.toValidItem
import flipboard.service.Section

class FollowDiscoveryItem(context: Context, parent: ViewGroup) : ItemView, ActiveStateListener {

    private val listView =
            LayoutInflater.from(context).inflate(StringIds.follow_discovery_list, parent, false) as FollowDiscoveryListView

    private var listener: FlintClient? = null
    private var franchiseItem: FranchiseItem<FeedItem>? = null
    private lateinit var section: Section

    fun setListener(listener: FlintClient?) {
        this.listener = listener
    }

    override fun onItemActivated(active: Boolean): Boolean {
        // Does nothing when inactive or before bind has stored an item; the return value is just
        // the active flag passed in.
        getItem()?.takeIf { active }?.run {
            listener?.recordItemDisplay(this@FollowDiscoveryItem.section, this, "pageboxList", "recommended_topics", itemInsertIndex)
            // The timestamp is written even when no listener is set.
            this@FollowDiscoveryItem.section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return active
    }

    override fun getItem(): FeedItem? {
        return franchiseItem?.legacyItem
    }

    fun isSticky(offset: Int): Boolean = false

    override fun getView(): View = listView

    fun isCollapsible(): Boolean  = false

    override fun bind(parentSection: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        // The cast fails at runtime if the converted item is not a FranchiseItem; the same
        // instance is kept for getItem.
        listView.bindTopics(section, (feedItem.toValidItem() as FranchiseItem<FeedItem>).also {
            franchiseItem = it
        })
    }

    override fun setActionClickListener(position: Int, onClickListener: View.OnClickListener) {
    }

}
