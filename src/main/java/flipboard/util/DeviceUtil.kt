package flipboard.util

import android.webkit.WebSettings
import app.ads2.ShareUtils
import flipboard.service.FlipboardManager

/** Facts about this device that requests and ad targeting depend on. */
object DeviceUtil {

    /** The browser user agent of this device followed by the app's own. */
    @JvmStatic
    fun userAgent(): String = ShareUtils.buildUserAgent(WebSettings.getDefaultUserAgent(FlipboardManager.instance.appContext))

    /** Whether videos may start by themselves under the user's setting and the current network. */
    @JvmStatic
    fun isVideoAutoplayAllowed(): Boolean = AutoPlayUtils.isEnabled
}
