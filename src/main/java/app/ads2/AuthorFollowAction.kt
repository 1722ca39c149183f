/*
 * Shows a user comm for following an author. The accept target is filled with the link's remote id
 * and the title with the link's title. It is anchored to the view, and its action shows a
 * SnackbarTextAction confirming the follow.
 */
package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsItem

internal class AuthorFollowAction(
    private val link: FeedSectionLink,
    private val activity: FlipboardActivity,
    private val view: View
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        val acceptAction = item.acceptButtonAction
        // Null when the item has no accept action or its value is null; formatMessage is not
        // called in that case.
        val onAccept = acceptAction
            ?.value
            ?.let { UserCommsManager.formatMessage(it, link.remoteid) }
        val title = UserCommsManager.formatMessage(item.title, link.title)
        // Only shown when both the accept target and the title resolve to text
        if (!onAccept.isNullOrBlank() && !title.isNullOrBlank()) {
            UserCommsManager.showUserComm(
                comm = item,
                activity = activity,
                anchorView = view,
                title = title,
                onAccept = onAccept,
                onAction = SnackbarTextAction(view, activity, link)
            )
        }
    }
}
