/*
 * Runs once the account step is done. In login-only mode it finishes the login. Otherwise it fires
 * the first-launch hook when needed, sets the pending-account-details flag, opens the details page
 * and stops the email button's loading state.
 */
package flipboard.activities

import androidx.core.content.edit
import flipboard.service.FlipboardManager
import userstate.UserStateHolder

internal class PendingAccountAction(
    private val isLoginOnly: Boolean,
    private val activity: AccountLoginActivity,
) : () -> Unit {

    override fun invoke() {
        if (isLoginOnly) {
            AccountLoginActivity.finishLogin(activity, true)

        } else {
            if (AccountLoginActivity.isFirstLaunch(activity)) {
                UserStateHolder.onFirstLaunch()
            }

            // The core-ktx edit block applies the change asynchronously by default.
            FlipboardManager.instance.prefs.edit {
                putBoolean("pref_pending_account_details", true)
            }
            AccountLoginActivity.showDetailsPageOf(activity)
            AccountLoginActivity.getEmailNextButtonOf(activity).hideLoading()
        }
    }
}
