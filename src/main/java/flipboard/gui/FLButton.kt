/*
 * Sets a button's typeface once, at construction, from a font name read from its layout
 * attributes. The fontName attribute wins; otherwise the Android textStyle attribute chooses
 * between bold and normal.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import app.res3.StyleableIds
import flipboard.service.FlipboardManager

/** A button drawn in the app's font, picked by the `fontName` attribute or by the bold text style. */
open class FLButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Button(context, attrs) {

    init {
        // Skipped when the view is rendered in the layout editor preview.
        if (!isInEditMode) {
            typeface = FlipboardManager.instance.getTypefaceByName(fontNameFor(context, attrs))
        }
    }

    private companion object {
        fun fontNameFor(context: Context, attrs: AttributeSet?): String {
            if (attrs == null) return "normal"
            val typedArray = context.obtainStyledAttributes(attrs, StyleableIds.FontAttrs)
            val fontName = typedArray.getString(StyleableIds.fontName)
            typedArray.recycle()
            if (fontName != null) return fontName
            val textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle")
            // The raw attribute value is compared as written. 0x1 is bold and 0x3 is bold plus
            // italic, so both map to bold; italic alone or any other value falls back to normal.
            return if (textStyle == "0x1" || textStyle == "0x3") "bold" else "normal"
        }
    }
}
