/*
 * Logs a usage event when the local category picker closes, and only on the final callback. It
 * records how many topics were offered and the page number read from the shared AtomicReference at
 * that moment. On confirmation it also records how many topics were chosen and the furthest list
 * position among them.
 */
package app.ads2

import flipboard.gui.dialog.DialogBuilder
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

class CategoryPickerExitListener internal constructor(private val activityName: String,
                                                      private val pageNum: AtomicReference<Int?>): DialogBuilder.TopicPickerListener {
    override fun onTopicsPicked(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, confirmed: Boolean, finished: Boolean) {
        if (finished) {
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general, activityName)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_category_selector)
            event.set(UsageEvent.CommonEventData.number_items, topicList.size)
            event.set(UsageEvent.CommonEventData.page_num, pageNum.get())
            if (confirmed) {
                event.set(UsageEvent.CommonEventData.tap_count, userChoices.size)
                // Takes the largest index in topicList of any chosen topic, so choices at
                // positions 1 and 4 record 4. A choice missing from the list maps to -1, and an
                // empty set leaves view_count unset.
                userChoices
                        .map { topicList.indexOf(it) }
                        .maxOrNull()?.let { position -> event.set(UsageEvent.CommonEventData.view_count, position) }
                event.set(UsageEvent.CommonEventData.success, 1)
            } else {
                event.set(UsageEvent.CommonEventData.success, 0)
            }
            event.submit(true)
        }
    }
}
