/*
 * Text span that scales the alpha of the painted text colour by a fixed factor, keeping red, green
 * and blue unchanged.
 */
package app.ads2

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaSpan(private val alpha: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(ds: TextPaint) {
        val textColor = ds.color
        // Masking with 255 undoes the sign extension from shr; for example, opaque 0xFF336699 with
        // alpha 0.5 gives 255 × 0.5 = 127.5, rounded to 128.
        val alphaChannel = ((textColor shr 24) and 255) * alpha
        val red = (textColor shr 16) and 255
        val green = (textColor shr 8) and 255
        val blue = textColor and 255
        ds.setColor(Color.argb(alphaChannel.roundToInt(), red, green, blue))
    }
}
