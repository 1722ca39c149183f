package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Text field of the app's forms; shows helper text in the [TextInputLayout] around it, if any, and lets subclasses validate the input.
 */
open class FLEditText(context: Context?, attrs: AttributeSet?) : EditText(context, attrs) {

    /** Whether the current text passes [validateUsername] */
    val isValid: Boolean
        get() = validateUsername()

    /** Checks the current text, showing any problem as helper text; plain fields accept any text */
    open fun validateUsername(): Boolean = true

    fun setHelperText(text: CharSequence?) {
        findInputLayout()?.helperText = text
    }

    fun setHelperTextColor(color: Int) {
        findInputLayout()?.setHelperTextColor(android.content.res.ColorStateList.valueOf(color))
    }

    private fun findInputLayout(): TextInputLayout? {
        var current = parent
        while (current != null) {
            if (current is TextInputLayout) {
                return current
            }
            current = current.parent
        }
        return null
    }
}
