package consent

import app.di.ConsentManager
import flipboard.activities.FlipboardActivity

/** Shows the privacy consent prompt when the user still has to give consent. */
object GdprHelper {
    fun tryShowConsentPrompt(activity: FlipboardActivity, useConsentLibrary: Boolean = false): Boolean {
        if (!ConsentManager.shouldShowConsent()) {
            return false
        }
        if (useConsentLibrary) {
            ConsentManager.tryShowPrivacyManager(activity)
        } else {
            ConsentManager.tryShowConsentMessage(activity)
        }
        return true
    }
}
