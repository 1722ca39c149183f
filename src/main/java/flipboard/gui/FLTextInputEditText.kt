/*
 * An edit text that checks its content against a list of validators and swaps hints between itself
 * and its parent TextInputLayout as focus changes; validate reports the first failing validator's
 * message on the layout, and bindHints installs the focus listener that drives the companion's
 * hint logic.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FLTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {
    private val validators = arrayListOf<InputValidator>()

    /**
     * Returns this so several validators can be added in one chained expression.
     */
    fun addValidator(validator: InputValidator): FLTextInputEditText {
        validators.add(validator)
        return this
    }

    fun bindHints(parentLayout: TextInputLayout, shortHint: String, longHint: String) {
        hint = longHint
        // Replaces any focus listener set earlier on this field.
        onFocusChangeListener = OnFocusChangeListener { _, hasFocus -> onFocusChanged(parentLayout, shortHint, this, longHint, hasFocus) }
    }

    /**
     * Validators run in the order they were added and stop at the first failure, whose message
     * becomes the layout error. With no validators, or all passing, the error is cleared and true
     * is returned. With no layout, only the result is given.
     */
    fun validate(parentLayout: TextInputLayout? = null): Boolean {
        val editableText = text.toString()
        validators
            .forEach {
                if (!it.isValid(editableText)) {
                    parentLayout?.error = it.errorMessage
                    return false
                }
            }

        parentLayout?.error = null
        return true
    }

    companion object {
        private fun onFocusChanged(parentLayout: TextInputLayout, shortHint: String, editText: FLTextInputEditText, longHint: String, hasFocus: Boolean) {
            // While focused, the layout shows the short hint and the field's own hint is blanked
            // to a single space. When unfocused, an empty field shows a single space on the layout
            // and the long hint in the field. A filled field keeps the short hint on the layout.
            if (hasFocus) {
                parentLayout.hint = shortHint
                editText.hint = " "
            } else {
                if (editText.text.isNullOrBlank()) {
                    parentLayout.hint = " "
                } else {
                    parentLayout.hint = shortHint
                }
                editText.hint = longHint
            }
        }
    }
}
