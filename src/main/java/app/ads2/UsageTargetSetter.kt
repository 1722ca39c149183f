/*
 * Sets target_id on a usage event to accept, or to null when clearTarget is true, and returns the
 * same event.
 */
package app.ads2

import flipboard.toolbox.usage.UsageEvent

internal object UsageTargetSetter : (UsageEvent, Boolean) -> UsageEvent {
    override fun invoke(usageEvent: UsageEvent, clearTarget: Boolean): UsageEvent {
        usageEvent.set(
            UsageEvent.CommonEventData.target_id,
            if (clearTarget) null else UsageEvent.CommonEventData.accept
        )
        return usageEvent
    }
}
