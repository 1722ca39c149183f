/*
 * Logs a usage event for the item with the flag argument false, then runs the item's accept button
 * action.
 */
package app.ads2

import android.app.Activity
import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent

internal class AcceptAndLogAction(
    private val item: UserCommsItem,
    private val tagEvent: (UsageEvent, Boolean) -> UsageEvent,
    private val activity: Activity,
    private val onAction: (String?, Int?) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Logging comes first, so the event is already recorded even if runAction throws.
        UserCommsManager.logUsageEvent(item, false, tagEvent = tagEvent)
        UserCommsManager.runAction(activity, item.acceptButtonAction, onAction = onAction)
    }
}
