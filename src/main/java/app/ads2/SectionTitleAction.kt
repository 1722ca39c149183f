/*
 * Shows the item anchored to the view, with its title formatted using the section UserCommsManager
 * currently holds, which TopicAddedAction sets.
 */
package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class SectionTitleAction(
    private val activity: FlipboardActivity,
    private val view: View
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        val section = UserCommsManager.getSection()
        // With no held section, an empty title argument is formatted in.
        val displayTitle = section?.displayTitle ?: ""
        UserCommsManager.showUserComm(
            item,
            activity,
            view,
            title = UserCommsManager.formatMessage(item.title, displayTitle)
        )
    }
}
