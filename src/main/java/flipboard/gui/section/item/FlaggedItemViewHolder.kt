package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/** Stands in on a page for an item the user hid or flagged: shows the given placeholder layout instead of the item. */
class FlaggedItemViewHolder(context: Context, parent: ViewGroup?, layoutResId: Int) : ItemView {

    private val placeholderView: View = LayoutInflater.from(context).inflate(layoutResId, parent, false)
    private var feedItem: FeedItem? = null

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = placeholderView

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        placeholderView.tag = item
    }

    override fun setActionClickListener(component: Int, listener: View.OnClickListener) {}
}
