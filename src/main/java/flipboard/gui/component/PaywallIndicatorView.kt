/*
 * Shows a paywall marker as a text view with a leading icon, and opens a popover explaining the
 * paywall when tapped or when asked to. Two setters set its look: useSmallVariant sets the icon
 * bounds and the text size, and setOverlay sets the text colour, icon tint and background tint
 * from either fixed inverted colours or theme attributes. One global preference controls the
 * automatic hint: maybeShowHint reads it, and every popup clears it, so after any popup the
 * automatic hint is no longer shown. Only popovers opened by a tap log a usage event.
 */
package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import flipboard.gui.PopoverWindow
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent
import res.R
import app.android.util.getColorCompat
import app.android.util.getDrawableOrThrow
import app.android.util.getThemeDataValue

class PaywallIndicatorView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /**
     * These dimensions are looked up only when useSmallVariant is first assigned.
     */
    private val iconSizeRegular by lazy {
        context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size)
    }
    private val iconSizeSmall by lazy {
        context.resources.getDimensionPixelSize(R.dimen.paywall_indicator_icon_size_small)
    }
    private val textSizeRegular by lazy {
        context.resources.getDimension(R.dimen.paywall_indicator_text_size)
    }
    private val textSizeSmall by lazy {
        context.resources.getDimension(R.dimen.paywall_indicator_text_size_small)
    }

    /**
     * Every assignment, even of the current value, rebuilds the icon and resets the text size;
     * until it is first set, the view keeps the icon and text size from its layout.
     */
    var useSmallVariant: Boolean = false
        set(value) {
            field = value
            val drawable = context.getDrawableOrThrow(R.drawable.paywall_indicator_icon)
            val size = when (value) {
                true -> iconSizeSmall
                else -> iconSizeRegular
            }
            // setCompoundDrawablesRelative uses the drawable's bounds as given, so a size of 16 px
            // here gives a 16x16 icon.
            drawable.setBounds(0, 0, size, size)
            setCompoundDrawablesRelative(drawable, null, null, null)
            val textSize = when (value) {
                true -> textSizeSmall
                else -> textSizeRegular
            }
            // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled
            // again as sp.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

    private var overlay: Boolean = false

    init {
        setOnClickListener(::onIndicatorClick)
    }

    private fun onIndicatorClick(view: View) = showPopup(auto = false)

    private fun showPopup(auto: Boolean) {
        val prefs = GlobalPrefs.getGlobalSharedPrefs()
        // Any popup, whether automatic or tapped, turns off later automatic hints from
        // maybeShowHint.
        prefs.edit()
            .putBoolean("pref_key_auto_show_paywall_indicator_hint", false)
            .apply()
        val popover = PopoverWindow(
            context,
            this,
            PopoverWindow.Orientation.VERTICAL,
            false,
            null,
            R.string.paywall_indicator_hint_message,
            R.string.paywall_indicator_hint_title,
            auto
        ).apply {
            // An automatic popover ignores touches outside it, while one opened by a tap closes
            // when the user touches outside it.
            dismissOnOutsideTouch = !auto
            isOutsideTouchable = !auto
        }
        popover.show()

        if (!auto) {
            val event = UsageEvent.create(
                UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.general
            )
            event.set(
                UsageEvent.CommonEventData.type,
                UsageEvent.EventDataType.paywall_indicator
            )
            event.submit()
        }
    }

    fun maybeShowHint() {
        // A hidden or gone indicator shows no hint and leaves the preference unchanged.
        if (visibility != View.VISIBLE) {
            return
        }
        // The default of true means the hint shows the first time, before the preference has ever
        // been written.
        val showHint = GlobalPrefs.getGlobalSharedPrefs().getBoolean(
            "pref_key_auto_show_paywall_indicator_hint",
            true
        )
        if (showHint) {
            showPopup(auto = true)
        }
    }

    fun setOverlay(overlay: Boolean) {
        this.overlay = overlay
        val textColor = when (overlay) {
            true -> context.getColorCompat(R.color.inverted_text)
            else -> context.getThemeDataValue(R.attr.textPrimary)
        }
        setTextColor(textColor)
        // The icon is tinted with the same colour as the text, so both switch together.
        TextViewCompat.setCompoundDrawableTintList(
            this,
            ColorStateList.valueOf(textColor)
        )
        val backgroundColor = when (overlay) {
            true -> context.getColorCompat(R.color.paywall_indicator_overlay_background)
            else -> context.getThemeDataValue(R.attr.indicatorBackground)
        }
        // Only the background tint changes, so the background drawable keeps its shape and takes
        // the new colour.
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(backgroundColor))
    }
}
