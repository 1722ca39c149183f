package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A thin horizontal bar filled from the left to [progress] percent. */
class FLProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF52828.toInt() }

    var progress: Float = 0f
        private set

    fun setProgress(percent: Float) {
        val clamped = percent.coerceIn(0f, 100f)
        // A clamped value equal to the current one skips the redraw.
        if (clamped != progress) {
            progress = clamped
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The fill spans the padded width scaled by percent: width 200, padding 10 on each side
        // and progress 25 give right = 10 + 180 * 25 / 100 = 55.
        val right = paddingLeft + (width - paddingLeft - paddingRight) * progress / 100f
        canvas.drawRect(paddingLeft.toFloat(), paddingTop.toFloat(), right, (height - paddingBottom).toFloat(), fillPaint)
    }
}
