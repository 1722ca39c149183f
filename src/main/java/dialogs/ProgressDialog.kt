package dialogs

import android.app.Dialog
import android.os.Bundle
import flipboard.gui.dialog.DialogFragmentBase

/** A dialog fragment showing an indeterminate progress indicator with a message while an operation runs. */
class ProgressDialog : DialogFragmentBase() {
    private var messageRes = 0
    private var indeterminate = true

    fun setMessage(messageRes: Int) {
        this.messageRes = messageRes
    }

    fun setMessageRes(messageRes: Int) = setMessage(messageRes)

    fun setIndeterminate(indeterminate: Boolean) {
        this.indeterminate = indeterminate
    }

    fun setProgressMessage(messageRes: Int) = setMessage(messageRes)

    /** Callers dismiss it whether or not its delayed show has come (MagazineEditCallback): one never shown has nothing to dismiss. */
    override fun dismiss() {
        if (isAdded) super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            messageRes = savedInstanceState.getInt(KEY_MESSAGE_RES)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_MESSAGE_RES, messageRes)
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        android.app.ProgressDialog(requireContext()).apply {
            isIndeterminate = indeterminate
            if (messageRes != 0) {
                setMessage(getString(messageRes))
            }
        }

    private companion object {
        const val KEY_MESSAGE_RES = "message_res"
    }
}
