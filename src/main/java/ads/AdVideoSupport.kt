package ads

import flipboard.service.FlipboardManager

/** Whether this device may be served video ads (VAST and other video formats): only capable devices play them. */
object AdVideoSupport {
    @JvmStatic
    fun isVideoAdEnabled(): Boolean = FlipboardManager.instance.isCapableDevice

    @JvmStatic
    fun isVastEnabled(): Boolean = isVideoAdEnabled()
}
