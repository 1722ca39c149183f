package app.ads2

import android.graphics.PointF
import flipboard.model.Image

class ImageSourceData(private val image: Image) : ImageRenderSpec() {
    private val sourceUrl = image.largestAvailableUrl
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.dominantColors
    private val focus = image.focus
    private val still = image.isStill

    override fun buildUrl(width: Int, height: Int): String = image.getBestFitUrl(width, height)
    override fun getDimensions() = dominantColors
    override fun getFocalPoint(): PointF = focus
    override fun getSourceUrl() = sourceUrl
    override fun getQuality() = originalWidth
    override fun getPaddingDp() = originalHeight
    override fun isRetina() = still
}
