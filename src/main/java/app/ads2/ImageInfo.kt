package app.ads2

import android.graphics.PointF
import app.android.util.BottomSheetUtil
import flipboard.model.ValidImage

class ImageInfo(private val image: ValidImage) : ImageRenderSpec(null) {

    private val largestUrl: String = image.largestAvailableUrl
    private val originalWidth: Int = image.originalWidth
    private val originalHeight: Int = image.originalHeight
    private val dominantColors: IntArray = image.dominantColors

    private val focus: PointF? = image.focus?.let {
        PointF(it.x, it.y)
    }
    private val isStill: Boolean = image.isStill

    override val sourceUrl: String
        get() = largestUrl

    override fun getDimensions(): IntArray {
        return dominantColors
    }

    override val quality: Int = originalHeight
    override val paddingDp: Int = originalWidth

    override val focalPoint: PointF?
        get() = focus

    override fun isRetina() = isStill

    override fun buildUrl(w: Int, h: Int): String {
        val metrics = BottomSheetUtil.displayMetrics
        return image.getBestFitUrl(w, h, metrics.xdpi, metrics.ydpi)
    }
}
