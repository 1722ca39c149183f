/*
 * On the final callback only, logs an alert exit event of type gps_reprompt for the named
 * activity. It marks success as 1 on confirmation and 0 otherwise, then submits with true.
 */
package app.ads2

import flipboard.gui.dialog.DialogBuilder
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent

class GpsRepromptExitListener internal constructor(private val activityName: String): DialogBuilder.TopicPickerListener {
    override fun onTopicsPicked(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, confirmed: Boolean, finished: Boolean) {
        if (finished) {
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert, activityName)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_reprompt)
            event.set(UsageEvent.CommonEventData.success, if (confirmed) 1 else 0)
            event.submit(true)
        }
    }
}
