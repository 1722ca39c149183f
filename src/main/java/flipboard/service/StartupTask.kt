package flipboard.service

import android.os.Handler
import android.os.Looper

/** Loads the app's fonts off the main thread once the application has finished starting, so the first screens don't wait for them. */
internal class StartupTask {
    fun execute() {
        Handler(Looper.getMainLooper()).post {
            val manager = FlipboardManager.instance
            manager.runInBackground(Runnable {
                for (name in listOf("normal", "normalBold", "medium", "mediumCondensed", "bold", "black", "light", "normalSerif", "boldSerif")) {
                    manager.typefaceForName(name)
                }
            })
        }
    }
}
