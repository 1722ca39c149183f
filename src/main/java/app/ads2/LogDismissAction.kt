/*
 * Logs a usage event for the item, passing the shared flag's value as read at invocation time
 * rather than at construction.
 */
package app.ads2

import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref

internal class LogDismissAction(
    private val item: UserCommsItem,
    private val flag: Ref.BooleanRef,
    private val tagEvent: (UsageEvent, Boolean) -> UsageEvent
) : () -> Unit {
    override fun invoke() {
        UserCommsManager.logUsageEvent(item, flag.element, tagEvent = tagEvent)
    }
}
