/*
 * Unlike the exit listeners, this logs on every callback regardless of finished. It sets
 * number_items to the number of chosen topics, and on confirmation marks success and shows
 * LocationPrompter's add-result dialog with those choices. The event is submitted with false.
 */
package app.ads2

import flipboard.gui.dialog.DialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent

class TopicPickerSubmitListener internal constructor(private val event: UsageEvent,
                                                     private val activity: FlipboardActivity): DialogBuilder.TopicPickerListener {
    override fun onTopicsPicked(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, confirmed: Boolean, finished: Boolean) {
        event.set(UsageEvent.CommonEventData.number_items, userChoices.size)
        if (confirmed) {
            event.set(UsageEvent.CommonEventData.success, 1)
            LocationPrompter.showAddResultDialog(activity, userChoices, true)
        } else {
            event.set(UsageEvent.CommonEventData.success, 0)
        }
        event.submit(false)
    }
}
