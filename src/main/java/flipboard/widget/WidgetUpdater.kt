package flipboard.widget

/** Keeps the home-screen widgets current: rebinds them to the new user's cover stories after a user switch, and asks for a refresh when the app comes to the foreground. */
object WidgetUpdater {
    private val manager: FlipboardWidgetManager by lazy { FlipboardWidgetManager.getInstance() }

    @JvmStatic
    fun update(userChanged: Boolean) {
        if (manager.getWidgetIds().isEmpty()) {
            return
        }
        if (userChanged) {
            manager.ensureObserving()
        } else {
            manager.scheduleAlarm(0L)
        }
    }
}
