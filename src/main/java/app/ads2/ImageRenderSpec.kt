/*
 * Abstract image to render, defined by source URL, original size, dominant colors, optional focus
 * point, stillness, and size-specific URLs.
 */
package app.ads2

import android.graphics.PointF

sealed class ImageRenderSpec {
    abstract fun originalUrl(): String?
    abstract fun dominantColors(): IntArray
    abstract fun originalWidth(): Int
    abstract fun focusPoint(): PointF?
    abstract fun isStillImage(): Boolean
    abstract fun originalHeight(): Int
    abstract fun urlForSize(width: Int, height: Int): String
}
