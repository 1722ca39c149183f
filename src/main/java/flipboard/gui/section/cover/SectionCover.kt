/*
 * A full-page cover item view: a centre-cropped image filling the frame with a white title laid
 * over its bottom edge. bind loads the cover item's image and shows the section's title, or the
 * item's title when there is none; the view reports itself as full bleed.
 */
package flipboard.gui.section.cover

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.service.Section

/** The cover page of a section: the cover item's image under the section title. */
class SectionCover @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ItemView {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply { setTextColor(Color.WHITE) }
    private var feedItem: FeedItem? = null

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the image, so the title is drawn on top of it.
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    override fun isFullBleed(): Boolean = true

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves the previous item, image and title in place.
        feedItem = item ?: return
        ImageManager.with(context).load(item.availableImage).into(imageView)
        // The item's stripped title is used when the section or its title is null.
        titleView.text = section?.title ?: item.strippedTitle
    }

    override fun setActionClickListener(component: Int, listener: OnClickListener?) {
    }
}
