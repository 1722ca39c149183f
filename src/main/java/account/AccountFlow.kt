package account

import events.EventBus
import flipboard.service.FlipboardManager

/** State of the account login/creation flow and the bus its outcomes are posted on. */
object AccountFlow {

    /** Posted when the user skips the account step of first launch. */
    object Skipped

    private val bus = EventBus<Any>()

    fun events(): EventBus<Any> = bus

    fun hasPendingAccountDetails(): Boolean =
            FlipboardManager.instance.prefs.getBoolean("pref_pending_account_details", false)

    fun onSkipped() {
        bus.post(Skipped)
    }
}
