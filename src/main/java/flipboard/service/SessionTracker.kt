package flipboard.service

/** Ends a foreground session: what the user changed is written to the app database before the process may be killed. */
internal object SessionTracker {
    fun onBackground() {
        val manager = FlipboardManager.instance
        val user = manager.user
        if (user.hasPendingChanges()) {
            manager.runInBackground(Runnable { manager.saveUserToDatabase(user) })
        }
    }
}
