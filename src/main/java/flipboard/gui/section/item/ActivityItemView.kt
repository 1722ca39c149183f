/*
 * A vertical item view for an activity: a header line with the activity's title, or its author
 * when the title is null, above a child item view set by setChildView. bind fills the header and
 * binds the child to the item the activity refers to, and action click listeners are passed on to
 * the child.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** An activity item (someone flipped/liked an item): a line naming the actor above the view of the item it refers to. */
class ActivityItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), ItemView {
    private val headerView = TextView(context)
    private var childView: ItemView? = null
    private var feedItem: FeedItem? = null

    init {
        orientation = VERTICAL
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setChildView(child: ItemView) {
        // The previous child's view is removed, so only one child sits under the header.
        childView?.let { removeView(it.view) }
        childView = child
        // Height 0 with weight 1 gives the child all the height the header leaves.
        addView(child.view, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves the previous binding in place.
        feedItem = item ?: return
        headerView.text = item.strippedTitle ?: item.authorDisplayName
        // The child is bound only when a child is set and the activity refers to an item.
        item.refersTo?.let { childView?.bind(parentSection, section, it) }
    }

    override fun setActionClickListener(component: Int, listener: OnClickListener?) {
        childView?.setActionClickListener(component, listener)
    }
}
