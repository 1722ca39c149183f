package flipboard.service

/**
 * Gives the app's [FlipboardManager] to the code that reaches it under this name.
 */
object AppManager {
    val instance: FlipboardManager
        get() = FlipboardManager.getInstance()

    @JvmStatic
    fun requireInstance(): FlipboardManager = FlipboardManager.getInstance()
}
