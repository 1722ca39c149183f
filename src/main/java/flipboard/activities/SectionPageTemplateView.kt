/*
 * Custom view that previews a section page template. It fills itself grey, then draws each area of
 * the template for the chosen orientation as an inset coloured rectangle labelled with its 1-based
 * index. Area positions and sizes are multiplied by the view's width and height. onMeasure gives
 * the view the screen's aspect ratio, tall in portrait and wide in landscape, from the measured
 * width. When the template is unavailable, every area is drawn light grey.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.android.util.BottomSheetUtil
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

@SuppressLint("ViewConstructor")
internal class SectionPageTemplateView(
        context: Context,
        private val template: SectionPageTemplate,
        private val portrait: Boolean,
        private val available: Boolean
) : View(context) {
    /**
     * Shared by all drawing, with its colour switched per shape; text size is 32 dp in pixels,
     * e.g. 64 px at density 2.
     */
    private var paint = Paint().apply {
        textSize = 32f * resources.displayMetrics.density
        typeface = FlipboardManager.instance.boldTypeface
        BottomSheetUtil.applyPaintStyle(context, this)
    }

    fun colorForIndex(index: Int): Int {
        // Red, green and blue cycle by index % 3, and each group of three gets its own shade:
        // indexes 0-2 use 128, 3-5 use 188, 6-8 use 248, and 9-11 wrap to 180; the shade stays
        // within 128..255.
        val shade = ((index / 3 * 60) % 128) + 128
        return when ((index % 3)) {
            0 -> Color.rgb(shade, 0, 0)
            1 -> Color.rgb(0, shade, 0)
            else -> Color.rgb(0, 0, shade)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height

        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        val areas = template.getAreas(portrait)
        for ((index, area) in areas.withIndex()) {
            val left = area.getX(portrait) * w
            val top = area.getY(portrait) * h
            val right = left + area.getWidth(portrait) * w
            val bottom = top + area.getHeight(portrait) * h
            paint.color = if (available) colorForIndex(index) else Color.LTGRAY
            // A 2 px inset on each side leaves the grey background visible as a border between
            // neighbouring areas.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)

            paint.color = Color.WHITE
            val s = Integer.toString(index + 1)
            // Centres the label horizontally by half its measured width and places the baseline
            // half the text size below the centre as an approximate vertical centring.
            canvas.drawText(s, left + (right - left) / 2 - paint.measureText(s) / 2,
                    top + (bottom - top) / 2 + paint.textSize / 2, paint)
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val deviceWidth = BottomSheetUtil.getDeviceWidth()
        val deviceHeight = BottomSheetUtil.getDeviceHeight()
        // Long side over short side, so at least 1 in either device orientation; on a 1080x1920
        // screen a 540-wide view is 960 tall in portrait and 303 tall in landscape. The height
        // spec is ignored.
        val aspectRatio = Math.max(deviceWidth, deviceHeight).toFloat() / Math.min(deviceWidth, deviceHeight).toFloat()
        if (portrait)
            setMeasuredDimension(width, (width * aspectRatio).toInt())
        else
            setMeasuredDimension(width, (width / aspectRatio).toInt())
    }
}
