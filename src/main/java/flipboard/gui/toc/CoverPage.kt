/*
 * Fills a frame with the current user's cover stories section: a centre-cropped image with a
 * large, white, shadowed title at the bottom. initialize must be called once after construction.
 * It adds the child views, subscribes to the section's item events for as long as the view lives,
 * and starts a refresh if the section was never fetched. Each time a fetch ends, the view shows
 * the first item that has an image, or else the first item.
 */
package flipboard.gui.toc

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.ads2.ImageManager
import app.ads2.bindToView
import app.android.util.observeOnMainThread
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The tablet contents' cover page: the top cover story's image, full bleed, with its title; it loads the cover stories. */
class CoverPage(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
        setShadowLayer(8f, 0f, 2f, Color.BLACK)
    }

    fun initialize() {
        // Converts 32 dp by hand; at density 3.0 the title gets 96 px of padding on every side.
        val padding = (32 * resources.displayMetrics.density).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        val coverStories = FlipboardManager.instance.currentUser.getCoverStories()
        // Only End events pass, so the view updates once per completed fetch rather than once per
        // item, with each event mapped to the section's whole item list. An already fetched
        // section also emits its current items at once.
        val fetched = coverStories.itemEventBus.events().filter { it is Section.ItemEvent.End }.map { coverStories.getItems() }
        (if (coverStories.hasFetched()) fetched.startWithItem(coverStories.getItems()) else fetched)
            .observeOnMainThread()
            .bindToView(this)
            .subscribe({ items -> showCoverItem(items.firstOrNull { it.availableImage != null } ?: items.firstOrNull()) }, { })
        // The refresh starts only after subscribing, so the End event it produces cannot be
        // missed.
        if (!coverStories.hasFetched()) {
            FeedUpdater.refreshSection(coverStories, false)
        }
    }

    private fun showCoverItem(item: FeedItem?) {
        titleView.text = item?.strippedTitle
        // With no item, or no image, the title is still set or cleared, but the previous image
        // stays.
        val image = item?.availableImage ?: return
        ImageManager.with(context).load(image).centerCrop().into(imageView)
    }
}
