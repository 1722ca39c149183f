/*
 * Picasso transformation that strokes a border just inside the bitmap's edges, drawing on the
 * source itself when it is mutable.
 */
package app.ads2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.squareup.picasso.Transformation

/** Draws a border of [borderWidth] pixels in [borderColor] along the edges of a bitmap. */
class BorderTransformation(private val borderWidth: Int, private val borderColor: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // An immutable bitmap cannot be drawn on, so it is copied (as ARGB_8888 when it reports no
        // config), and the replaced source is recycled.
        val result = if (source.isMutable) source else source.copy(source.config ?: Bitmap.Config.ARGB_8888, true)
        if (result != source) {
            source.recycle()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = borderColor
            strokeWidth = borderWidth.toFloat()
        }
        // A stroke is centred on its path, so a width of 4 gets inset 2 and covers pixels 0 to 4.
        val inset = borderWidth / 2f
        Canvas(result).drawRect(inset, inset, result.width - inset, result.height - inset, paint)
        return result
    }

    override fun key(): String = "border_${borderWidth}_$borderColor"
}
