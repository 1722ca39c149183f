/*
 * Picasso transformation that cuts the centred square out of a bitmap and paints it through a
 * shader into a circle, recycling both the source and the square.
 */
package app.ads2

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** Crops a bitmap to the largest centered circle it holds. */
class CircleCropTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val left = (source.width - size) / 2
        // For a 300x200 source, size is 200, left 50 and top 0, so the square comes from the
        // middle.
        val top = (source.height - size) / 2
        val squared = Bitmap.createBitmap(source, left, top, size, size)
        // createBitmap can hand back the source itself when the square covers the whole bitmap,
        // and recycling it then would free the pixels about to be drawn.
        if (squared != source) {
            source.recycle()
        }
        val result = Bitmap.createBitmap(size, size, squared.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = size / 2f
        Canvas(result).drawCircle(radius, radius, radius, paint)
        squared.recycle()
        return result
    }

    override fun key(): String = "circle_crop"
}
