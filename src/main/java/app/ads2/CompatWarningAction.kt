/*
 * Runs as the delayed task that SignInFlowHelper.maybeShowWarning posts. On devices that are not
 * capable, it shows an incompatibility alert, but no more often than canWarnFor allows.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.gui.dialog.AlertDialogFragment
import app.res3.StringRes

internal class CompatWarningAction(private val activity: FlipboardActivity) : Function0<Unit> {
    override fun invoke() {
        when {
            !activity.isResumed -> {
                // Only this branch clears inProgress; after the other two branches it stays true,
                // so later maybeShowWarning calls post nothing.
                SignInFlowHelper.inProgress = false
            }
            FlipboardManager.instance.isCapableDevice -> {
                // Supported devices get no warning.
            }
            else -> {
                if (SignInFlowHelper.canWarnFor("compat")) {
                    val f = AlertDialogFragment()
                    f.setPositiveButton(StringRes.ok_button)
                    f.setMessage(StringRes.incompatible_message)
                    f.show(activity.supportFragmentManager, "incompatible")
                }
            }
        }
    }

}
