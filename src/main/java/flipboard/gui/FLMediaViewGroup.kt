/*
 * Lays out up to four FLMediaView children as a collage. setItems trims the list to four, creates
 * child views as needed, hides and clears surplus ones, and starts an image load for each shown
 * item. onMeasure and onLayout both use forEachCell, which gives each visible child a rectangle
 * based on how many children are visible, so measurement and layout always agree. The foreground
 * drawable is drawn in dispatchDraw after the children, so it sits above the images.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import app.ads2.ImageManager
import flipboard.model.Image
import flipboard.model.ValidImage

/** Shows one to four images of an item as a collage, with an optional foreground drawn over them. */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * Either image model can be shown. Only ImageItem carries the original size that onMeasure
     * uses to pick a height when the parent leaves the height unspecified.
     */
    sealed class MediaItem {
        class ImageItem(val image: Image) : MediaItem()
        class ValidImageItem(val image: ValidImage) : MediaItem()
    }

    /**
     * Child views are reused across setItems calls and never removed; the list only grows, up to
     * four views.
     */
    private val mediaViews = ArrayList<FLMediaView>(MAX_IMAGES)
    private var items: List<MediaItem> = emptyList()
    private var foregroundDrawable: Drawable? = null

    fun setImages(images: List<Image>, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        setItems(images.map { MediaItem.ImageItem(it) }, onClickListener, onLongClickListener)
    }

    fun setItems(items: List<MediaItem>, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?) {
        // Any images beyond the fourth are dropped.
        this.items = items.take(MAX_IMAGES)
        while (mediaViews.size < this.items.size) {
            val mediaView = FLMediaView(context)
            mediaViews.add(mediaView)
            addView(mediaView)
        }
        mediaViews.forEachIndexed { index, mediaView ->
            val item = this.items.getOrNull(index)
            if (item == null) {
                // Unused children are set to GONE, which is what forEachCell filters on. They are
                // also cleared so an old image does not linger when the view is reused.
                mediaView.visibility = View.GONE
                mediaView.clearImage()
            } else {
                mediaView.visibility = View.VISIBLE
                mediaView.setOnClickListener(onClickListener)
                mediaView.setOnLongClickListener(onLongClickListener)
                // Set explicitly so that a null listener also leaves the child not long-clickable.
                mediaView.isLongClickable = onLongClickListener != null
                when (item) {
                    is MediaItem.ImageItem -> ImageManager.with(context).load(item.image).intoMediaView(mediaView)
                    is MediaItem.ValidImageItem -> ImageManager.with(context).load(item.image).intoMediaView(mediaView)
                }
            }
        }
        requestLayout()
    }

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        // Clearing the old drawable's callback stops it from invalidating this view.
        foregroundDrawable?.callback = null
        foregroundDrawable = drawable
        drawable?.callback = this
        // Drawing is enabled only while a foreground is set.
        setWillNotDraw(drawable == null)
        invalidate()
    }

    fun setPageActive(active: Boolean) {
        mediaViews.forEach { it.setActive(active) }
    }

    /**
     * Lets the foreground's invalidation and animation requests through to this view.
     */
    override fun verifyDrawable(who: Drawable): Boolean = who === foregroundDrawable || super.verifyDrawable(who)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // With no height constraint, the height follows the first item's aspect ratio if it is an
        // ImageItem with a known width; otherwise the group is square. For example, width 1000 and
        // an original size of 800x600 gives a height of 750.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            val first = (items.firstOrNull() as? MediaItem.ImageItem)?.image
            if (first != null && first.original_width > 0) width * first.original_height / first.original_width else width
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        setMeasuredDimension(width, height)
        // Each child is measured exactly to its cell, so the children's own size preferences never
        // affect the collage.
        forEachCell(width, height) { view, l, t, r, b ->
            view.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        forEachCell(r - l, b - t) { view, left, top, right, bottom -> view.layout(left, top, right, bottom) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        foregroundDrawable?.let {
            it.setBounds(0, 0, width, height)
            it.draw(canvas)
        }
    }

    private inline fun forEachCell(width: Int, height: Int, action: (View, Int, Int, Int, Int) -> Unit) {
        // Only visible children count, so the cells depend on how many items setItems showed.
        val visible = mediaViews.filter { it.visibility != View.GONE }
        val halfWidth = width / 2
        val halfHeight = height / 2
        visible.forEachIndexed { index, view ->
            when (visible.size) {
                1 -> action(view, 0, 0, width, height)
                2 -> if (index == 0) action(view, 0, 0, halfWidth, height) else action(view, halfWidth, 0, width, height)
                3 -> when (index) {
                    0 -> action(view, 0, 0, halfWidth, height)
                    1 -> action(view, halfWidth, 0, width, halfHeight)
                    else -> action(view, halfWidth, halfHeight, width, height)
                }
                else -> {
                    // With four children, the quarters are filled in reading order: index 0
                    // top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
                    val left = if (index % 2 == 0) 0 else halfWidth
                    val top = if (index < 2) 0 else halfHeight
                    action(view, left, top, left + halfWidth, top + halfHeight)
                }
            }
        }
    }

    companion object {
        private const val MAX_IMAGES = 4
    }
}
