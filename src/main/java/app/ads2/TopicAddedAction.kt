/*
 * Stores the section in UserCommsManager, then shows the item anchored to the activity's content
 * view. Its action opens the topic, and dismissal marks it seen.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem
import flipboard.service.Section

internal class TopicAddedAction(
    private val section: Section,
    private val activity: FlipboardActivity,
    private val remoteId: String
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        // Set before showing, so code that reads UserCommsManager.getSection, such as
        // SectionTitleAction, sees this section.
        UserCommsManager.setSection(section)
        val anchor = activity.contentView2
        UserCommsManager.showUserComm(
            comm = item,
            activity = activity,
            anchorView = anchor,
            onAction = OpenTopicAction(section, activity, remoteId),
            onDismissed = MarkTopicSeen
        )
    }
}
