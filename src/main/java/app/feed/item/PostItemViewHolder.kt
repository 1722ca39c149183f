package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ads2.SectionActions
import app.android.util.setTextOrHide
import flipboard.gui.FLMediaViewGroup
import flipboard.service.Section

/** Shows a post item: its image, title and excerpt. */
class PostItemViewHolder private constructor(itemView: View, private val actionHandler: SectionActions) : ItemViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(R.id.feed_item_title)
    private val excerptView: TextView = itemView.findViewById(R.id.feed_item_excerpt)
    private val imageGroup: FLMediaViewGroup = itemView.findViewById(R.id.feed_item_image)
    private var row: PackageItemHolder<*>? = null

    init {
        itemView.setOnClickListener { view -> row?.let { actionHandler.onItemClicked(it.item, view, "layout") } }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val itemRow = packageItem as PackageItemHolder<*>
        row = itemRow
        val feedItem = itemRow.item.legacyItem
        titleView.setTextOrHide(feedItem.strippedTitle)
        excerptView.setTextOrHide(feedItem.strippedExcerptText)
        val image = feedItem.availableImage
        if (image == null) {
            imageGroup.visibility = View.GONE
        } else {
            imageGroup.visibility = View.VISIBLE
            imageGroup.setImages(listOf(image), null, null)
        }
    }

    companion object {
        fun create(section: Section, viewType: FeedAdapter.ViewType, parent: ViewGroup, actionHandler: SectionActions): PostItemViewHolder =
            PostItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_item_view, parent, false), actionHandler)
    }
}
