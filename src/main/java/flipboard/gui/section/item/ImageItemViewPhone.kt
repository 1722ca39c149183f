/*
 * Shows a feed item as a centre-cropped image that fills the frame, with the item's title laid
 * over the bottom edge, and reports whether it has been marked full bleed. The constructor adds
 * the image first and the title second, so the title draws on top. It starts in the non-inverted
 * colours. bind stores the item, loads its image and shows or hides the title. The companion check
 * lets a caller test an item's image against page fractions before choosing setIsFullBleed.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.model.FeedItem
import flipboard.service.Section

/** Phone item view for an image item: the image with its title over the bottom edge. */
class ImageItemViewPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ItemView {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context)
    private var feedItem: FeedItem? = null
    private var fullBleed = false

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setInverted(false)
    }

    fun setInverted(inverted: Boolean) {
        setBackgroundColor(if (inverted) Color.BLACK else Color.WHITE)
        titleView.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
    }

    override fun isFullBleed(): Boolean = fullBleed

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item returns early and leaves the previous item, image and title in place. The
        // elvis assignment both stores the item and smart-casts it for the lines below.
        feedItem = item ?: return
        tag = item
        ImageManager.with(context).load(item.availableImage).into(imageView)
        titleView.text = item.strippedTitle
        // A null or empty title is removed from layout (GONE) rather than kept as a blank strip
        // over the image.
        titleView.visibility = if (item.strippedTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun setActionClickListener(component: Int, listener: OnClickListener?) {
    }

    companion object {
        /** Whether [item]'s image can fill an area of the given page fractions without heavy cropping. */
        @JvmStatic
        fun canFullBleed(item: FeedItem, widthFraction: Float, heightFraction: Float): Boolean =
            item.canShowFullBleedImage(widthFraction, heightFraction)
    }
}
