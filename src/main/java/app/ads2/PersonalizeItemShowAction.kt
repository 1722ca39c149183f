/*
 * Shows the item anchored to the view; an action marks the follow tab tip dismissed, and dismissal
 * marks personalize_for_you seen.
 */
package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class PersonalizeItemShowAction(
    private val activity: FlipboardActivity,
    private val view: View
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        UserCommsManager.showUserComm(
            comm = item,
            activity = activity,
            anchorView = view,
            onAction = MarkFollowTabTipDismissed,
            onDismissed = MarkPersonalizeSeen
        )
    }
}
