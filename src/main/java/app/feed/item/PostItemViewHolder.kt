/*
 * Binds a PackageItemHolder row to the feed post layout and routes taps on it. bind stores the row
 * in a field, so the click listener set once in init acts on the most recently bound item. Audio
 * items go to SectionActions.toggleAudio and every other item goes to onItemClicked with the
 * "layout" nav source.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ads2.SectionActions
import app.android.util.setTextOrHide
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section

/** Shows a post item (an article, album or audio item): its image, title and excerpt; a tap opens it, or plays an audio item. */
class PostItemViewHolder private constructor(itemView: View, private val actionHandler: SectionActions) : ItemViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(R.id.feed_item_title)
    private val excerptView: FLStaticTextView = itemView.findViewById(R.id.feed_item_excerpt)
    private val imageGroup: FLMediaViewGroup = itemView.findViewById(R.id.feed_item_image)
    /**
     * Null until the first bind, so a tap before then does nothing.
     */
    private var row: PackageItemHolder<*>? = null

    init {
        itemView.setOnClickListener { view ->
            row?.let {
                // an audio item plays (or pauses) in the app's media service; others open
                @Suppress("UNCHECKED_CAST")
                val audio = it.item as? AudioItem<FeedItem>
                if (audio != null) actionHandler.toggleAudio(audio) else actionHandler.onItemClicked(it.item, view, "layout")
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException for any row that is not a PackageItemHolder.
        val itemRow = packageItem as PackageItemHolder<*>
        row = itemRow
        val feedItem = itemRow.item.legacyItem
        titleView.setTextOrHide(feedItem.strippedTitle)
        excerptView.setText(feedItem.strippedExcerptText)
        // Hidden when the excerpt is null or empty so it takes no space; setText alone would leave
        // an empty view in the row.
        excerptView.visibility = if (feedItem.strippedExcerptText.isNullOrEmpty()) View.GONE else View.VISIBLE
        val image = feedItem.availableImage
        if (image == null) {
            // Without an image the whole media group is removed from the layout rather than left
            // blank.
            imageGroup.visibility = View.GONE
        } else {
            imageGroup.visibility = View.VISIBLE
            imageGroup.setImages(listOf(image), null, null)
        }
    }

    companion object {
        /**
         * section and viewType are not used here; they keep the signature the same as the other
         * holders' create functions.
         */
        fun create(section: Section, viewType: FeedAdapter.ViewType, parent: ViewGroup, actionHandler: SectionActions): PostItemViewHolder =
            PostItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_post_item, parent, false), actionHandler)
    }
}
