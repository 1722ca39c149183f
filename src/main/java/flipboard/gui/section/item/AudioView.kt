/*
 * A vertical item view for audio: an image taking the height left over, then the title and the
 * author. configure sets whether the title may show and whether the view reports full bleed, and
 * bind fills the views and hides the image or the title when the item lacks one.
 * setActionClickListener has no action components to attach to.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.model.FeedItem
import flipboard.service.Section

/** Item view for an audio item: its image, title and author; tapping it opens the item. */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), ItemView {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context)
    private val authorView = TextView(context)
    private var feedItem: FeedItem? = null
    private var showTitle = true
    private var fullBleed = false

    init {
        orientation = VERTICAL
        // Height 0 with weight 1 gives the image the height the title and author leave.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(authorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun configure(showTitle: Boolean, fullBleed: Boolean) {
        this.showTitle = showTitle
        this.fullBleed = fullBleed
        // bind computes this visibility again from showTitle and the item's title, so a later bind
        // overrides it.
        titleView.visibility = if (showTitle) View.VISIBLE else View.GONE
    }

    override fun isFullBleed(): Boolean = fullBleed

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves the previous binding in place.
        feedItem = item ?: return
        val image = item.availableImage
        // With no image the image view is GONE and no load starts.
        imageView.visibility = if (image != null) View.VISIBLE else View.GONE
        if (image != null) {
            ImageManager.with(context).load(image).into(imageView)
        }
        titleView.text = item.strippedTitle
        authorView.text = item.authorDisplayName
        // The title shows only when configure allowed it and the item's stripped title is not null
        // or empty.
        titleView.visibility = if (showTitle && !item.strippedTitle.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    override fun setActionClickListener(component: Int, listener: OnClickListener?) {
    }
}
