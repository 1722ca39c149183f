package util

import android.content.Context
import com.adjust.sdk.Adjust

/** The push messages and tokens meant for Adjust (uninstall tracking) rather than for the app's own notifications. */
object NotificationHandler {
    @JvmStatic
    fun saveToken(context: Context, token: String) {
        Adjust.setPushToken(token, context)
    }

    /** Whether [data] is Adjust's silent uninstall-detection push, which shows nothing. */
    @JvmStatic
    fun handles(context: Context, data: Map<String, String>): Boolean = data["adjust_purpose"] == "uninstall detection"
}
