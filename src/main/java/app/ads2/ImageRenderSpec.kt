package app.ads2

import android.graphics.PointF

sealed class ImageRenderSpec {
    abstract fun getSourceUrl(): String?
    abstract fun getDimensions(): IntArray?
    abstract fun getQuality(): Int
    abstract fun getFocalPoint(): PointF?
    abstract fun isRetina(): Boolean
    abstract fun getPaddingDp(): Int
    abstract fun buildUrl(width: Int, height: Int): String
}
