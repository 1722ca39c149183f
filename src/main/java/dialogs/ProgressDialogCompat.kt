package dialogs

import android.content.Context
import androidx.annotation.StringRes

/** A cancelable indeterminate progress dialog showing a message while an operation runs. */
@Suppress("DEPRECATION")
class ProgressDialogCompat(context: Context, @StringRes messageRes: Int) : android.app.ProgressDialog(context) {
    init {
        isIndeterminate = true
        setCancelable(true)
        setMessage(context.getString(messageRes))
    }
}
