package ui2

import android.content.Context

/** A dialog that blocks the screen with a spinning indicator and [message] until it is dismissed. */
@Suppress("DEPRECATION")
class WaitDialog(context: Context?, message: CharSequence) : android.app.ProgressDialog(context) {
    init {
        isIndeterminate = true
        setCancelable(false)
        setMessage(message)
    }
}
