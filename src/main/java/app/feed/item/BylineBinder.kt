package app.feed.item

import android.view.View
import android.widget.TextView
import app.R
import app.ads2.SectionActions
import app.android.util.setTextOrHide
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidSectionLink

/** Shows the author byline of an item, when the row's layout has a byline view; tapping it opens the author. */
class BylineBinder(itemView: View, private val actionHandler: SectionActions) {

    private val bylineView: TextView? = itemView.findViewById(R.id.franchise_carousel_item_author_byline)
    private var item: ValidItem<FeedItem>? = null

    init {
        bylineView?.setOnClickListener {
            item?.legacyItem?.authorSectionLink?.toValidSectionLink()?.let { link -> actionHandler.openSubsection(link) }
        }
    }

    fun bind(item: ValidItem<FeedItem>) {
        this.item = item
        bylineView?.setTextOrHide(item.legacyItem.authorDisplayName)
    }

    fun hide() {
        bylineView?.visibility = View.GONE
    }
}
