package helpers

import flipboard.service.FlipboardManager

/** Work done as the app goes to the background: the user's unsynced changes are sent now instead of waiting for the sync timer. */
object BackgroundTasks {
    @JvmStatic
    fun onAppBackground() {
        FlipboardManager.instance.user.rescheduleSync()
    }
}
