/*
 * Adapts a ValidImage to ImageRenderSpec. The largest URL, size, dominant colours, focus and still
 * flag are read once at construction. urlForSize instead asks the image for a best-fit URL on each
 * call, using the display's dpi.
 */
package app.ads2

import android.graphics.PointF
import app.android.util.BottomSheetUtil
import flipboard.model.ValidImage

class ImageInfo(private val image: ValidImage) : ImageRenderSpec() {

    private val largestUrl: String? = image.getLargestAvailableUrl()
    private val originalWidth: Int = image.originalWidth
    private val originalHeight: Int = image.originalHeight
    /**
     * Returned as the same array instance, so a caller that changes it changes this object's
     * colours.
     */
    private val dominantColors: IntArray = image.dominantColors

    /**
     * Copied into a new PointF; null when the image has no focus.
     */
    private val focus: PointF? = image.focus?.let {
        PointF(it.x, it.y)
    }
    private val isStill: Boolean = image.isStill

    override fun originalUrl(): String? = largestUrl

    override fun dominantColors(): IntArray {
        return dominantColors
    }

    override fun originalWidth(): Int = originalWidth
    override fun originalHeight(): Int = originalHeight

    override fun focusPoint(): PointF? = focus

    override fun isStillImage() = isStill

    override fun urlForSize(w: Int, h: Int): String {
        val metrics = BottomSheetUtil.displayMetrics
        // A null best-fit URL is returned as an empty string.
        return image.getBestFitUrl(w, h, metrics.xdpi, metrics.ydpi).orEmpty()
    }
}
