/*
 * Picasso transformation that scales the source just enough to cover the target size. It cuts a
 * window centred on the focus point, clamped to the scaled image, into a new bitmap and recycles
 * the source.
 */
package app.ads2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import com.squareup.picasso.Transformation
import kotlin.math.max
import kotlin.math.roundToInt

/** Scales a bitmap to cover [width] x [height] and crops it around [focus], given as fractions of the bitmap's width and height. */
class FocusCropTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val scale = max(width.toFloat() / source.width, height.toFloat() / source.height)
        val scaledWidth = source.width * scale
        val scaledHeight = source.height * scale
        // For a 1000x500 source into 200x200, scale 0.4 gives 400x200. A focus x of 0.75 puts the
        // window's left edge at 300 - 100 = 200, the upper end of the clamp.
        val left = (focus.x * scaledWidth - width / 2f).coerceIn(0f, max(0f, scaledWidth - width))
        val top = (focus.y * scaledHeight - height / 2f).coerceIn(0f, max(0f, scaledHeight - height))
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-left.roundToInt().toFloat(), -top.roundToInt().toFloat())
        }
        val result = Bitmap.createBitmap(width, height, source.config ?: Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(source, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        source.recycle()
        return result
    }

    override fun key(): String = "focus_crop_${width}x${height}_${focus.x},${focus.y}"
}
