package flipboard.service

import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity

/** Shows error messages to the user as simple alert dialogs. */
object ErrorAlerts {

    /** Shows [message] under [title] with an OK button; when [finishOnDismiss] the activity finishes once the dialog is dismissed. */
    @JvmStatic
    fun show(activity: FlipboardActivity, title: String?, message: String?, finishOnDismiss: Boolean) {
        val builder = MaterialAlertDialogBuilder(activity)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.ok_button, null)
        if (finishOnDismiss) {
            builder.setOnDismissListener { activity.finish() }
        }
        activity.showAlertDialog(builder)
    }
}
