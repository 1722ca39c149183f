/*
 * Submits a usage event recording a successful widget pin to the home screen each time its
 * broadcast arrives, ignoring the intent's contents; the event uses the exit action and the
 * general category.
 */
package flipboard.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.general
        ).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
            set(UsageEvent.CommonEventData.success, 1)
        }.submit()
    }
}
