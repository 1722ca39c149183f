/*
 * Logs a usage event for the item when the snackbar goes away, passing the shared flag's value at
 * that moment.
 */
package app.ads2

import com.google.android.material.snackbar.Snackbar
import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref

class SnackbarDismissCallback(
    private val item: UserCommsItem,
    private val flag: Ref.BooleanRef,
    private val tagEvent: (UsageEvent, Boolean) -> UsageEvent
) : Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        // Every dismissal logs, whatever the event code, after the base callback has run.
        super.onDismissed(transientBottomBar, event)
        UserCommsManager.logUsageEvent(item, flag.element, tagEvent = tagEvent)
    }
}
