/*
 * Shows a promo item's title above its excerpt, both centred in a vertical column. A tap anywhere
 * on the view goes to the listener given for any action component. bind accepts a null item, which
 * clears both texts.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** A promotional pagebox (create account, add service, find friends, complete profile): its title and text; tapping it opens the promo. */
class PageboxPromoView(context: Context) : LinearLayout(context), ItemView {
    private val titleView = TextView(context)
    private val textView = TextView(context)
    private var feedItem: FeedItem? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        tag = item
        titleView.text = item?.strippedTitle
        textView.text = item?.strippedExcerptText
    }

    /**
     * The component id is ignored: every component maps to the single whole-view click listener,
     * and a null listener removes it.
     */
    override fun setActionClickListener(component: Int, listener: OnClickListener?) {
        setOnClickListener(listener)
    }
}
