/*
 * Setters only store options in fields; onCreateDialog reads them to build the InputEditText and
 * wrap it in a TextInputLayout. Options must therefore be set before the dialog is created,
 * because later changes do not reach a field that is already built. The positive button's click
 * listener is set in the show listener, which replaces AlertDialog's own dismissing handler with a
 * call to the callback. editText refers to the field only between onCreateDialog and
 * onDestroyView.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.dialog.AlertDialogFragment
import validation.TextValidator

/** An alert dialog with a text field; the positive button reports to the callback, which checks [InputEditText.isValid] and dismisses. */
class TextInputDialog : AlertDialogFragment() {
    /**
     * The same list object is handed to InputEditText, so validators added after creation still
     * count in isValid.
     */
    val validators: MutableList<TextValidator> = mutableListOf()

    /**
     * Null before the dialog is built and after its view is destroyed.
     */
    var editText: InputEditText? = null
        private set

    /**
     * Extra InputType flags, OR-ed onto TYPE_CLASS_TEXT.
     */
    private var inputType = 0
    /**
     * 0 means no length limit and no counter maximum.
     */
    private var maxLength = 0
    private var multiline = false
    private var maxLines = 0
    private var showCounter = false
    private var initialText: String? = null

    fun setInputType(inputType: Int) {
        this.inputType = inputType
    }

    fun setMaxLength(maxLength: Int) {
        this.maxLength = maxLength
    }

    fun setMultiline(multiline: Boolean) {
        this.multiline = multiline
    }

    fun setTextInput(multiline: Boolean) = setMultiline(multiline)

    fun setSingleLine(singleLine: Boolean) = setMultiline(!singleLine)

    fun setMaxLines(maxLines: Int) {
        this.maxLines = maxLines
        // Setting a line limit forces multi-line input, so setLines(3) gives a multi-line field of
        // at most 3 lines.
        multiline = true
    }

    fun setLines(lines: Int) = setMaxLines(lines)

    fun setShowCounter(showCounter: Boolean) {
        this.showCounter = showCounter
    }

    fun setText(text: String?) {
        initialText = text
    }

    fun setInitialText(text: String?) = setText(text)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as AlertDialog
        val context = requireContext()
        val input = InputEditText(context, validators).apply {
            // For example, multiline with TYPE_TEXT_FLAG_CAP_SENTENCES stored gives text class,
            // cap sentences and multi-line combined.
            inputType = InputType.TYPE_CLASS_TEXT or this@TextInputDialog.inputType or
                    (if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
            isSingleLine = !multiline
            // 0 keeps the widget's default maximum.
            if (this@TextInputDialog.maxLines > 0) maxLines = this@TextInputDialog.maxLines
            // Replaces any existing filters with a single length filter.
            if (maxLength > 0) filters = arrayOf(InputFilter.LengthFilter(maxLength))
            // The initial text is set only on first creation, so a recreated dialog is not reset
            // to it.
            if (savedInstanceState == null) setText(initialText)
        }
        editText = input
        val inputLayout = TextInputLayout(context).apply {
            // The counter shows only when it was requested and a limit is set; showCounter with
            // maxLength 0 shows no counter.
            isCounterEnabled = showCounter && maxLength > 0
            if (maxLength > 0) counterMaxLength = maxLength
            addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // 24dp in pixels: at density 2.0 the side padding is 48 px and the top padding is 24 px.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val container = FrameLayout(context).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(inputLayout)
        }
        dialog.setView(container)
        dialog.setOnShowListener {
            // The click goes only to the callback; with no callback the button does nothing.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { callback?.onPositive(this) }
            callback?.onShow(this)
        }
        return dialog
    }

    override fun onDestroyView() {
        // Drops the reference so the field is not held after its view is destroyed.
        editText = null
        super.onDestroyView()
    }

    /** The dialog's text field; valid when every validator accepts its text. */
    class InputEditText(context: Context, private val validators: List<TextValidator>) : TextInputEditText(context) {
        val isValid: Boolean
            get() {
                // Null text counts as empty, and each validator also receives whether the text is
                // blank; with no validators, all() returns true.
                val current = text ?: ""
                return validators.all { it.isValid(current, current.isBlank()) }
            }
    }
}
