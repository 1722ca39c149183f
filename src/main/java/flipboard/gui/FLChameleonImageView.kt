package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ImageView

import app.android.util.ColorUtils.colorFilterFor
import app.android.util.getColorCompat
import app.android.util.ColorUtils.scaleAlpha
import flipboard.app.R.styleable as Styleable

/**
 * An image view that tints its drawable with a color filter, picking the color from its pressed and checked state.
 */
open class FLChameleonImageView : ImageView, Checkable {
    private var checked = false
    private var hasDefaultColor: Boolean
    private var hasPressedColor: Boolean
    private var hasCheckedPressedColor: Boolean
    private var defaultColor: Int
    private var pressedColor: Int
    private var checkedColor: Int
    private var checkedPressedColor: Int
    private var solid: Boolean
    private var colorStateList: ColorStateList? = null

    /**
     * Defaults are gray and dark gray; the chain below leaves every has-flag and solid false.
     */
    init {
        checkedColor = Color.GRAY
        checkedPressedColor = Color.DKGRAY
        defaultColor = Color.GRAY
        pressedColor = Color.DKGRAY
        hasCheckedPressedColor = false
        hasPressedColor = hasCheckedPressedColor
        hasDefaultColor = hasPressedColor
        solid = hasDefaultColor
    }

    constructor(context: Context) : super(context) {
        // Without attributes hasDefaultColor is false, so this only clears any filter.
        updateColors()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updateColors()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
        updateColors()
    }

    /**
     * Removes all colors and the color filter from this view.
     */
    fun reset() {
        colorStateList = null
        // Stored colors and solid are kept; with the state list gone, drawableStateChanged applies
        // nothing until a setter rebuilds it.
        hasDefaultColor = false
        hasPressedColor = false
        hasCheckedPressedColor = false
        clearColorFilter()
    }

    /**
     * Set the default and pressed color for this view using an alpha of 67% to the default color for the pressed color.
     *
     * @param color The color to set for the default color.
     */
    fun setDefaultColor(color: Int) {
        defaultColor = color
        hasDefaultColor = true
        // The checked color follows the default; pressed flags are cleared so updateColors derives
        // them.
        checkedColor = color
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColors()
    }

    /**
     * Set the default and pressed colors for this view
     *
     * @param normal  The color to set for the default color.
     * @param pressed The color to set for the pressed color.
     */
    fun setDefaultAndPressedColors(normal: Int, pressed: Int) {
        defaultColor = normal
        hasDefaultColor = true
        checkedColor = normal
        pressedColor = pressed
        hasPressedColor = true
        checkedPressedColor = pressed
        hasCheckedPressedColor = true
        updateColors()
    }

    /**
     * Set the default and checked colors for this view
     *
     * @param normal  The color to set for the default color.
     * @param pressed The color to set for the checked color.
     */
    fun setDefaultAndCheckedColors(normal: Int, pressed: Int) {
        defaultColor = normal
        hasDefaultColor = true
        // The pressed argument becomes the checked color; both pressed variants are then derived.
        checkedColor = pressed
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColors()
    }

    /**
     * Set the default color for this view from a color resource.
     *
     * @param defaultColorResourceId Default color resource.
     */
    fun setDefaultColorResource(defaultColorResourceId: Int) {
        setDefaultColor(getColorCompat(context, defaultColorResourceId))
    }

    /**
     * Override drawable state changed to update the current color.
     *
     * @see ImageView.drawableStateChanged
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val colorStateList = colorStateList
        // Solid views keep the fixed filter from updateColors. Example: checked and pressed
        // together picks checkedPressedColor.
        if (!solid && colorStateList != null) {
            val colorFilter = colorFilterFor(colorStateList.getColorForState(drawableState, defaultColor))
            setColorFilter(colorFilter)
        }
    }

    /**
     * Reads the color attributes set in xml.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, Styleable.FLChameleonImageView, 0, 0)
            solid = array.getBoolean(Styleable.FLChameleonImageView_solid, false)
            if (array.hasValue(Styleable.FLChameleonImageView_defaultColor)) {
                defaultColor = array.getColor(Styleable.FLChameleonImageView_defaultColor, defaultColor)
                hasDefaultColor = true
            }
            if (array.hasValue(Styleable.FLChameleonImageView_pressedColor)) {
                pressedColor = array.getColor(Styleable.FLChameleonImageView_pressedColor, pressedColor)
                hasPressedColor = true
            }
            // Always set, falling back to the default color read just above, so this must follow
            // that read.
            checkedColor = array.getColor(Styleable.FLChameleonImageView_checkedColor, defaultColor)
            if (array.hasValue(Styleable.FLChameleonImageView_checkedPressedColor)) {
                checkedPressedColor = array.getColor(Styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor)
                hasCheckedPressedColor = true
            }
            array.recycle()
        }
    }

    /**
     * Update the color filter for this image view.
     */
    private fun updateColors() {
        // Without a default color all tinting is removed.
        if (!hasDefaultColor) {
            reset()
        } else {
            if (solid) {
                setColorFilter(colorFilterFor(defaultColor))
            } else {
                // Missing pressed colors are derived at 0.67 alpha; an opaque color's alpha 255
                // becomes about 171.
                if (!hasPressedColor) {
                    pressedColor = scaleAlpha(defaultColor, PRESSED_ALPHA_FACTOR)
                    hasPressedColor = true
                }
                if (!hasCheckedPressedColor) {
                    checkedPressedColor = scaleAlpha(checkedColor, PRESSED_ALPHA_FACTOR)
                    hasCheckedPressedColor = true
                }
                // States match top to bottom, so checked+pressed precedes the single states, and
                // the empty set last matches anything.
                colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed), intArrayOf(android.R.attr.state_checked), intArrayOf(android.R.attr.state_pressed), IntArray(0)),
                        intArrayOf(checkedPressedColor, checkedColor, pressedColor, defaultColor))
                refreshDrawableState()
            }
        }
    }

    override fun isChecked(): Boolean {
        return checked
    }

    /**
     * Adds the checked state to the drawable state when this view is checked.
     *
     * @see android.widget.ImageView.onCreateDrawableState
     */
    override fun onCreateDrawableState(extra: Int): IntArray {
        // One extra slot is reserved for the checked state merged below.
        val drawableState = super.onCreateDrawableState(extra + 1)
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    /**
     * Set the checked state of this image view.
     *
     * @param checked The new checked state
     */
    override fun setChecked(checked: Boolean) {
        this.checked = checked
        // Rebuilding drawable state triggers drawableStateChanged, which picks the matching color.
        refreshDrawableState()
    }

    /**
     * Toggle the checked state of this image view.
     *
     * @see flipboard.gui.FLChameleonImageView.isChecked
     * @see flipboard.gui.FLChameleonImageView.setChecked
     */
    override fun toggle() {
        setChecked(!checked)
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
        private const val PRESSED_ALPHA_FACTOR = 0.67f
    }
}
