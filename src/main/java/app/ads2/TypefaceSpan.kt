/*
 * Applies one typeface to paint for both drawing and measuring, so measured width matches drawn
 * text.
 */
package app.ads2

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // Old BOLD_ITALIC (3) with a NORMAL typeface gives fake 3, so both fake bold and the skew
        // apply.
        val fake = oldStyle and typeface.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }

        paint.typeface = typeface
    }

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }
}
