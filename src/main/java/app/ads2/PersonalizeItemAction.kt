/*
 * Shows the item with its title and description both formatted using formatArg. The action button
 * then adds the section to favourites through PersonalizeAction.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem
import flipboard.service.Section

internal class PersonalizeItemAction(
    private val activity: FlipboardActivity,
    private val formatArg: String,
    private val section: Section,
    private val remoteId: String
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        // A fresh PersonalizeAction is built on each invocation, capturing the current section and
        // remoteId.
        UserCommsManager.showUserComm(
            comm = item,
            activity = activity,
            title = UserCommsManager.formatMessage(item.title, formatArg),
            description = UserCommsManager.formatMessage(item.description, formatArg),
            onAction = PersonalizeAction(section, remoteId, activity)
        )
    }
}
