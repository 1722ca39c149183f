/*
 * Builds and submits usage events for two actions: tapping create in the magazine category, and a
 * flipmag item page being displayed.
 */
package flipboard.gui.board

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object UsageTracker {
    fun logTapCreate(sectionId: String?, targetSectionId: String?, navFrom: String?) {
        // A create tap is recorded with the source and target section ids and the navigation
        // origin.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
        usageEvent.set(UsageEvent.CommonEventData.target_id, targetSectionId)
        // number_items is the current user's total section count at the time of the tap, not a
        // count tied to the given section ids.
        usageEvent.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.currentUser.sections.size)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    /** Logs that the flipmag page of [item] has finished laying out and is shown. */
    @JvmStatic
    fun recordPageReady(item: FeedItem) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.item)
        usageEvent.set(UsageEvent.CommonEventData.item_id, item.id)
        usageEvent.set(UsageEvent.CommonEventData.section_id, item.sectionID)
        usageEvent.set(UsageEvent.CommonEventData.url, item.sourceURL)
        usageEvent.submit()
    }
}
