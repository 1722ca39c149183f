/*
 * Draws an underline beneath a range of characters, on top of the normal text. The two setters
 * store the bounds and invalidate. onDraw then walks each laid-out line the range touches and
 * draws a filled rectangle, in the current text color, just below the baseline.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

/** A text view that underlines the characters from its lower bound (inclusive) to its upper bound (exclusive). */
class FLPartialUnderlineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    /**
     * -1 means unset. onDraw draws nothing while the bounds leave the range empty or outside the
     * text.
     */
    private var lowerBound = -1
    private var upperBound = -1
    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    fun setUnderlineLowerBound(index: Int) {
        lowerBound = index
        invalidate()
    }

    fun setUnderlineUpperBound(index: Int) {
        upperBound = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val textLayout = layout ?: return
        val length = text.length
        // Nothing is drawn with no lower bound, an empty or reversed range, or a start past the
        // end of the text. An upper bound past the end is clipped to the text length instead.
        if (lowerBound < 0 || upperBound <= lowerBound || lowerBound >= length) return
        val end = upperBound.coerceAtMost(length)
        underlinePaint.color = currentTextColor
        // The line is one twelfth of the text size, but at least one pixel; 36 px text gives a 3
        // px line.
        val thickness = maxOf(1f, textSize / 12f)
        val firstLine = textLayout.getLineForOffset(lowerBound)
        val lastLine = textLayout.getLineForOffset(end)
        for (line in firstLine..lastLine) {
            val lineStart = if (line == firstLine) lowerBound else textLayout.getLineStart(line)
            val lineEnd = if (line == lastLine) end else textLayout.getLineEnd(line)
            // Skips lines where the range has no width, for example when the end offset falls
            // exactly at the start of a line.
            if (lineEnd <= lineStart) continue
            val left = textLayout.getPrimaryHorizontal(lineStart) + totalPaddingLeft
            // Every line except the last runs to the line's right edge; the last line stops at the
            // end offset.
            val right = (if (line == lastLine) textLayout.getPrimaryHorizontal(lineEnd) else textLayout.getLineRight(line)) + totalPaddingLeft
            // The bar starts two thicknesses below the baseline, so it clears the text.
            val baseline = (textLayout.getLineBaseline(line) + totalPaddingTop).toFloat() + thickness * 2
            canvas.drawRect(left, baseline, right, baseline + thickness, underlinePaint)
        }
    }
}
