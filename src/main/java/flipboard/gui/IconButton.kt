/*
 * Builds a button from an inflated icon, a label and a loading group (spinner plus text),
 * configured from `IconButton` styled attributes and measured and placed by hand with the
 * `MarginLayout` helpers. The caller's background drawable is held as-is. What the view actually
 * draws is a composite: optionally tinted with `backgroundColor`, then wrapped with a pressed
 * state in `tintColor`, which is rebuilt whenever either input changes.
 * `showLoading`/`hideLoading` swap the icon and text for the loading group and toggle
 * clickability. Measurement and layout follow `centerIconAndTextTogether`: either the icon and
 * text are centred as one block, or the icon sits at the left and the text spans the full width.
 */
package flipboard.gui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import flipboard.service.FlipboardManager
import app.res3.ColorIds
import app.res3.IdRes
import resources.LayoutIds
import app.res3.StyleableIds
import app.android.util.ColorUtils
import app.android.util.getColorCompat
import app.android.util.setTextOrHide

class IconButton(context: Context, attrs: AttributeSet) : MarginLayout(context, attrs) {
    private val iconImageView by bindView<ImageView>(IdRes.icon_button_icon)
    private val textView by bindView<TextView>(IdRes.icon_button_text)
    private val loadingViewGroup by bindView<View>(IdRes.icon_button_loading_view_group)
    private val loadingIndicatorView by bindView<ProgressBar>(IdRes.icon_button_loading_indicator)
    private val loadingTextView by bindView<TextView>(IdRes.icon_button_loading_text)

    /**
     * 0 means no tint; any other colour tints the background drawable in `updateBackground`.
     */
    private var backgroundColor = 0

    /**
     * 0 means icons get no colour filter in `setIcon`.
     */
    private var iconColor = 0

    private var centerIconAndTextTogether = false
    private var backgroundDrawable: Drawable? = null
    /**
     * Pressed-state colour for the background wrapper; the resource colour is only the default and
     * is overridden by the `pressedTintColor` attribute.
     */
    private var tintColor = context.getColorCompat(ColorIds.icon_button_pressed)

    init {
        // Must run before `applyAttributes`, which reads and changes the layout params of the
        // inflated children.
        LayoutInflater.from(context).inflate(LayoutIds.icon_button, this)
        val indeterminateDrawable = loadingIndicatorView.indeterminateDrawable
        // Initial spinner colour only: `applyAttributes` later calls `setTextColor`, which
        // recolours the spinner to the resolved text colour.
        indeterminateDrawable.setColorFilter(context.getColorCompat(ColorIds.icon_button_loading_indicator),
            PorterDuff.Mode.SRC_IN)

        applyAttributes(attrs)
    }

    /**
     * Returns the drawable the caller supplied, not the tinted, pressed-state composite actually
     * installed on the view.
     */
    override fun getBackground(): Drawable? {
        return backgroundDrawable
    }

    override fun setBackground(backgroundDrawable: Drawable?) {
        // The composite is rebuilt only when the drawable is a different object by equality,
        // avoiding needless re-wrapping.
        if (this.backgroundDrawable != backgroundDrawable) {
            this.backgroundDrawable = backgroundDrawable
            updateBackground()
        }
    }

    fun setBackgroundTintColor(tintColor: Int) {
        if (this.backgroundColor != tintColor) {
            this.backgroundColor = tintColor
            updateBackground()
        }
    }

    /**
     * `onMeasure` and `onLayout` both branch on this flag, so a change needs a new layout pass.
     */
    fun setCenterIconAndTextTogether(centerIconAndTextTogether: Boolean) {
        if (this.centerIconAndTextTogether != centerIconAndTextTogether) {
            this.centerIconAndTextTogether = centerIconAndTextTogether
            requestLayout()
        }
    }

    fun setIcon(icon: Drawable?) {
        iconImageView.setImageDrawable(icon)
        if (iconColor != 0) {
            iconImageView.setColorFilter(ColorUtils.colorFilterFor(iconColor))
        }
        // A null icon hides the image view, but `hideLoading` later makes it visible again
        // regardless.
        iconImageView.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setText(@StringRes text: Int) {
        textView.setText(text)
    }

    fun setTextColor(color: Int) {
        // The loading text and spinner follow the label colour so both states look alike.
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        val indeterminateDrawable = loadingIndicatorView.indeterminateDrawable
        indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun hideLoading() {
        loadingViewGroup.visibility = View.GONE
        iconImageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE

        // Clicks are disabled during loading by `showLoading` and restored here.
        isClickable = true
    }

    fun showLoading(text: CharSequence?) {
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        loadingTextView.setTextOrHide(text)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        // Each read passes the current field or child value as its default, so an attribute that
        // is absent keeps the existing value.
        val t = context.obtainStyledAttributes(attrs, StyleableIds.IconButton, 0, 0)
        backgroundColor = t.getColor(StyleableIds.IconButton_backgroundTintColor, backgroundColor)
        iconColor = t.getColor(StyleableIds.IconButton_iconColor, iconColor)
        tintColor = t.getColor(StyleableIds.IconButton_pressedTintColor, tintColor)
        centerIconAndTextTogether = t.getBoolean(StyleableIds.IconButton_centerIconAndTextTogether,
            centerIconAndTextTogether)

        // Drops only the outer margins, the icon's left and the text's right, leaving the gap
        // between them.
        if (t.getBoolean(StyleableIds.IconButton_removeSideMargins, false)) {
            var layoutParams = iconImageView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.leftMargin = 0
            iconImageView.layoutParams = layoutParams

            layoutParams = textView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.rightMargin = 0
            textView.layoutParams = layoutParams
        }

        var iconLayoutParams = iconImageView.layoutParams as ViewGroup.MarginLayoutParams
        iconLayoutParams.rightMargin =
            t.getDimensionPixelSize(StyleableIds.IconButton_iconRightMargin, iconLayoutParams.rightMargin)
        iconLayoutParams.width = t.getDimensionPixelSize(StyleableIds.IconButton_iconWidth, iconLayoutParams.width)
        iconLayoutParams.height =
            t.getDimensionPixelSize(StyleableIds.IconButton_iconHeight, iconLayoutParams.height)
        iconImageView.layoutParams = iconLayoutParams

        textView.isAllCaps = t.getBoolean(StyleableIds.IconButton_textAllCaps, false)
        setIcon(t.getDrawable(StyleableIds.IconButton_icon))
        textView.text = t.getString(StyleableIds.IconButton_text)
        // Typeface lookup goes through the app-wide `FlipboardManager` and is skipped in the
        // layout editor; a missing attribute asks for the name "normal".
        if (!isInEditMode) {
            textView.typeface =
                    FlipboardManager.getInstance().getTypefaceByName(
                        t.getString(StyleableIds.IconButton_typeface) ?: "normal")
        }
        setTextColor(t.getColor(StyleableIds.IconButton_textColor, textView.currentTextColor))
        val textSize = t.getDimension(StyleableIds.IconButton_textSize, textView.textSize)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // The spinner is a square the size of the text, truncated to whole pixels; e.g. a 42.7px
        // text size gives a 42×42 indicator.
        loadingIndicatorView.layoutParams.width = textSize.toInt()
        loadingIndicatorView.layoutParams.height = textSize.toInt()
        t.recycle()

        // Runs last so the background picks up the tint colours just read.
        updateBackground()
    }

    private fun updateBackground() {
        val background = backgroundDrawable
        if (background == null) {
            // Calls `super` to install the real background, bypassing this class's `setBackground`
            // override that only stores the caller's drawable.
            super.setBackground(null)
            return
        }

        val resultingDrawable = if (backgroundColor != 0) {
            ColorUtils.tintDrawable(background, backgroundColor)
        } else {
            background
        }

        // Pressed state is always applied on top of the possibly tinted drawable, using
        // `tintColor`.
        super.setBackground(ColorUtils.withPressedState(resultingDrawable, tintColor))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Child positions are relative to this view, so the content box is the size minus padding,
        // not the raw left/right values.
        val l = paddingLeft
        val r = right - left - paddingRight
        val t = paddingTop
        val b = bottom - top - paddingBottom

        if (centerIconAndTextTogether) {
            // Leftover width after the icon and text (with margins), halved to centre the pair.
            // E.g. width 200 with padding 10 each side: l = 10, r = 190; icon 32 plus text 100
            // leaves 48, so the icon starts at 34.
            val contentWidth = r - l - (MarginLayout.getWidthWithMargins(iconImageView) +
                    MarginLayout.getWidthWithMargins(textView))
            val iconLeft = l + contentWidth / 2
            // The text starts at the icon's left plus the offset `layoutLeft` returns for the
            // icon.
            val textLeft = iconLeft + MarginLayout.layoutLeft(iconImageView, iconLeft, t, b, Gravity.CENTER_VERTICAL)
            MarginLayout.layoutLeft(textView, textLeft, t, b, Gravity.CENTER_VERTICAL)
        } else {
            MarginLayout.layoutLeft(iconImageView, l, t, b, Gravity.CENTER_VERTICAL)
            MarginLayout.layoutWithin(textView, l, t, r, b)
        }

        // The loading group is always placed over the whole content box; its visibility alone
        // decides whether it shows.
        MarginLayout.layoutWithin(loadingViewGroup, l, t, r, b)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureWithMargins(iconImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)

        var textLeft = MarginLayout.getWidthWithMargins(iconImageView)
        if (!centerIconAndTextTogether) {
            // When not centred, the icon's width is reserved on both sides of the text. E.g. a
            // 32px icon takes 64px from the text's available width, and that 64 is also counted
            // into the measured width.
            textLeft *= 2
        }
        measureChildWithMargins(textView, widthMeasureSpec, textLeft, heightMeasureSpec, 0)
        measureWithMargins(loadingViewGroup, widthMeasureSpec, 0, heightMeasureSpec, 0)

        val width: Int
        val height: Int
        // While loading, only the loading group sets the size, so the button can change size
        // between states.
        if (loadingViewGroup.visibility == View.VISIBLE) {
            width = MarginLayout.getWidthWithMargins(loadingViewGroup)
            height = MarginLayout.getHeightWithMargins(loadingViewGroup)
        } else {
            width = textLeft + MarginLayout.getWidthWithMargins(textView)
            height = Math.max(MarginLayout.getHeightWithMargins(iconImageView),
                    MarginLayout.getHeightWithMargins(textView))
        }
        // Padding is added back before `resolveSize` clamps the wanted size to the parent's spec.
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

}
