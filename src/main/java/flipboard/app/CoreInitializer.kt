package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager

/** Starts the app's services once, from whichever of its entry points (activity, service, receiver) runs first. */
object CoreInitializer {
    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (!initialized) {
            initialized = true
            FlipboardManager.instance.initialize()
        }
    }
}
