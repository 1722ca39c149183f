package features

import android.app.ActivityManager
import android.content.Context
import flipboard.service.FlipboardManager

/** Whether this device can afford costly WebView features such as whole-document drawing. */
object DeviceFeatures {
    @JvmStatic
    fun requiresAccount(): Boolean {
        val activityManager = FlipboardManager.instance.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        return activityManager?.isLowRamDevice ?: false
    }

    @JvmStatic
    fun isDisabled(): Boolean = !FlipboardManager.instance.isCapableDevice
}
