package flipboard.util

import flipboard.service.FlipboardManager

/** Whether videos may start playing by themselves, from the video autoplay setting and the current network. */
object AutoPlayUtils {

    val isEnabled: Boolean
        get() {
            val network = FlipboardManager.instance.networkManager
            if (!network.isEnabledForNetwork) return false
            val mode = network.videoAutoplay
            return network.isWifi || mode == null || mode == "enabled"
        }
}
