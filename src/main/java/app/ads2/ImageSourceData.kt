/*
 * Adapts an Image model to ImageRenderSpec by reading its URL, size, colors, focus point and still
 * flag once at construction and returning those cached values. Only urlForSize asks the Image
 * again, for a best-fit URL, on every call.
 */
package app.ads2

import android.graphics.PointF
import flipboard.model.Image

class ImageSourceData(private val image: Image) : ImageRenderSpec() {
    private val sourceUrl = image.largestAvailableUrl
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.dominantColors
    private val focus = image.getFocus()
    private val still = image.isStill

    /**
     * A null best-fit URL becomes an empty string, so callers always get a non-null String.
     */
    override fun urlForSize(width: Int, height: Int): String = image.getBestFitUrl(width, height).orEmpty()
    override fun dominantColors() = dominantColors
    override fun focusPoint(): PointF? = focus
    override fun originalUrl() = sourceUrl
    override fun originalWidth() = originalWidth
    override fun originalHeight() = originalHeight
    override fun isStillImage() = still
}
