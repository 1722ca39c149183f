/*
 * Opens the group members bottom sheet and logs section usage events.
 */
package flipboard.gui.board

import com.flipboard.bottomsheet.BottomSheetLayout
import app.community.GroupContributorsView
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageEvents

object SectionNavigation {

/**
 * The sheet peeks at two-thirds of the layout height, for example 800 px for a 1200 px layout.
 * When the sheet is dismissed, the activity's touch state is restored. Two events are logged: a
 * fast-switcher tap, and a click with method "view_all_members".
 */
fun openViewAllMembers(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navFrom: String
) {
    flipboardActivity.bottomSheet.run {
        peekSheetTranslation = (height * 2f / 3f)
        showWithSheetView(GroupContributorsView(flipboardActivity, section).contentView)
        addOnSheetDismissedListener { bottomSheetLayout -> hideActivityMenu(flipboardActivity, bottomSheetLayout) }
    }
    flipboardActivity.setSheetTouchMode(false, false)
    submitFastSwitcherTap(section)
    UsageEvent.create(
        UsageEvent.EventAction.click,
        UsageEvent.EventCategory.general
    ).apply {
        set(UsageEvent.CommonEventData.method, "view_all_members")
        set(UsageEvent.CommonEventData.type, section.feedType)
        set(UsageEvent.CommonEventData.section_id, section.remoteId)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
    }.submit()
}

/** Submits fast switcher analytics. */
private fun submitFastSwitcherTap(section: Section) {
    UsageEvents.createSectionEvent(
        UsageEvent.EventCategory.section,
        UsageEvent.EventAction.tap_fast_section_switcher,
        section
    ).submit()
}

private fun hideActivityMenu(activity: FlipboardActivity, layout: BottomSheetLayout) {
    activity.restoreTouchState()
}

/**
 * Logs an edit tap. When topics is not null, target_id holds their remote ids joined by commas,
 * and an empty list gives an empty string. When topics is null, target_id is not set.
 */
fun submitEditTap(section: Section, navFrom: String, topics: List<TopicInfo>? = null) {
    UsageEvents.createSectionEvent(
        UsageEvent.EventCategory.magazine,
        UsageEvent.EventAction.tap_edit,
        section
    ).apply {
        set(UsageEvent.CommonEventData.nav_from, navFrom)
        topics?.let {
            set(UsageEvent.CommonEventData.target_id, topics.joinToString(separator = ",") { it.remoteid })
        }
    }.submit()
}
}
