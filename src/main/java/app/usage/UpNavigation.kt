package app.usage

import android.content.Context
import flipboard.toolbox.usage.UsageEvent

/** Records that the user left a screen through its up button, from [navFrom] towards [target]. */
fun trackUpNavigation(context: Context, navFrom: String, target: String) {
    val event = UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.general, navFrom)
    event[UsageEvent.CommonEventData.type] = target
    event.submit()
}
