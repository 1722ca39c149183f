/*
 * Draws a thick top rule with a gap in it, and a thin vertical-then-diagonal notch inside that
 * gap. The colour follows inverted. A single paint draws both strokes, and its width is switched
 * before each one.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import res.R
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue

/**
 * Custom view that handles drawing the nice border / separator
 * for comment boxes
 */
class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val lineStrokeWidth = 5f
    private val pathStrokeWidth = 2f
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getThemeDataValue(R.attr.textPrimary)
        strokeJoin = Paint.Join.MITER
        style = Paint.Style.STROKE
    }
    private val path = Path()

    var inverted = false
        set(value) {
            field = value
            // Inverted mode uses a fixed colour, and normal mode uses the theme's textPrimary;
            // invalidate redraws with the new colour.
            val color = if (value) context.getColorCompat(R.color.inverted_text) else context.getThemeDataValue(R.attr.textPrimary)
            linePaint.color = color
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        // The gap starts at one eighth of the full width, ignoring padding, and ends one view
        // height further right: in a 400x20 view it runs from x=50 to x=70, and with no vertical
        // padding the diagonal lies at 45 degrees.
        val middleTopX = (width * 0.125).toFloat()
        val middleBottomX = middleTopX + height

        // The paint is shared, so its width has to be set before each kind of stroke.
        linePaint.strokeWidth = lineStrokeWidth
        canvas.drawLine(left, top, middleTopX, top, linePaint)
        canvas.drawLine(middleBottomX, top, right, top, linePaint)

        linePaint.strokeWidth = pathStrokeWidth
        // Resetting stops the segments from earlier frames from building up in the reused path.
        path.reset()
        // The stroke runs down from the start of the gap, then diagonally back up to its end.
        path.moveTo(middleTopX, top)
        path.lineTo(middleTopX, bottom)
        path.moveTo(middleTopX, bottom)
        path.lineTo(middleBottomX, top)
        canvas.drawPath(path, linePaint)
    }
}
