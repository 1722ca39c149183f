package app.android.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.LruCache
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes

/** Helpers for parsing colors, creating color filters and tinting drawables */
object ColorUtils {
    /** Parses a hex color string given without the leading '#', falling back to black when it is invalid */
    @JvmStatic
    fun parseHexColor(color: String?): Int = try {
        // The value must be 6 or 8 hex digits without '#'. For example, "FF0000" becomes
        // "#FF0000". A null value becomes "#null", which fails to parse.
        Color.parseColor("#$color")
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        // Any unparseable value, including null, yields opaque black.
        Color.BLACK
    }

    /** Provides the color filter cache */
    private val filterCache = LruCache<Int, ColorFilter>(30)

    /** Obtains a cached [ColorFilter] that paints everything in a specific [color] */
    @JvmStatic
    fun colorFilterFor(color: Int): ColorFilter {
        // Filters are keyed by the full ARGB int. Only the 30 most recently used are kept, and
        // older ones are evicted.
        val colorFilter = filterCache[color]
        if (colorFilter == null) {
            // Replaces the RGB channels with the color and scales the source alpha by the color's alpha
            val alpha = color shr 24 and 0xFF
            // Each channel is masked to 0..255 after the shift, so the sign of a negative ARGB int
            // does not leak in.
            val red = (color shr 16 and 0xFF).toFloat()
            val green = (color shr 8 and 0xFF).toFloat()
            val blue = (color and 0xFF).toFloat()
            // Source RGB is ignored and the color's channels become the offsets. Output alpha is
            // the source alpha times alpha/255. For example, color 0x80FF0000 gives a scale of
            // 128/255 ≈ 0.5, so an opaque pixel becomes half-transparent red.
            val matrix = floatArrayOf(
                0f,   0f,  0f,  0f,   red,
                0f,   0f,  0f,  0f,  green,
                0f,   0f,  0f,  0f,   blue,
                0f,   0f,  0f,  alpha / 255f, 0f
            )
            // The new filter is cached before it is returned, so the next call with the same color
            // reuses it.
            return ColorMatrixColorFilter(matrix).also { filterCache.put(color, it) }
        }
        return colorFilter
    }

    /** Creates a new [ColorFilter] for a specific [colorResId] as obtained from a [context] */
    @JvmStatic
    fun colorFilterForResource(context: Context, @ColorRes colorResId: Int): ColorFilter = colorFilterFor(context.getColorCompat(colorResId))

    /** Scales the opacity of a [color] by a [multiplier] */
    @JvmStatic
    fun scaleAlpha(color: Int, multiplier: Float): Int = Color.argb(
        (((color shr 24 and 0xFF) * multiplier) + 0.5f).toInt().coerceIn(0, 255),
        color shr 16 and 0xFF,
        color shr 8 and 0xFF,
        color and 0xFF
    )

    /** Tints a [drawable] with a given [tintColor] using [PorterDuff.Mode.SRC_ATOP] */
    @JvmStatic
    fun tintDrawable(drawable: Drawable, tintColor: Int): Drawable = drawable.also {
        // Without mutate(), the tint would spread to other drawables that share this one's state
        // from the same resource.
        it.mutate()
        // SRC_ATOP keeps the drawable's own alpha, so only its visible pixels take the tint color.
        it.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
    }

    /** Adds a pressed state effect to an [originalDrawable] if the alpha of the [pressedColor] is not zero */
    fun withPressedState(originalDrawable: Drawable?, @ColorInt pressedColor: Int): Drawable? = when {
        (pressedColor ushr 24) and 0xff != 0 -> when {
            // The ripple uses pressedColor, wraps originalDrawable as content, and has no mask
            // layer.
            Build.VERSION.SDK_INT >= 21 -> RippleDrawable(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed)), intArrayOf(pressedColor)), originalDrawable, null)
            else -> {
                // Before API 21, a state list shows a solid pressedColor layer only while the view
                // is pressed.
                val stateListDrawable = StateListDrawable()
                stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
                // The pressed layer is stacked above the original. With no original, it stands
                // alone.
                originalDrawable?.let { LayerDrawable(arrayOf(it, stateListDrawable)) } ?: stateListDrawable
            }
        }
        else -> originalDrawable
    }
}

/** Tints this drawable with [tintColor] and returns it. */
fun Drawable.tintDrawable(tintColor: Int): Drawable = ColorUtils.tintDrawable(this, tintColor)
