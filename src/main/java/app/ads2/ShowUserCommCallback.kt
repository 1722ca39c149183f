/*
 * Forwards an item to UserCommsManager.showUserComm with the activity, anchor and three callbacks
 * captured at construction, so the item can be supplied later. Nothing is added to or changed in
 * the arguments on the way.
 */
package app.ads2

import android.app.Activity
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class ShowUserCommCallback(
    private val activity: Activity,
    private val anchorView: View,
    private val onAction: (String?, Int?) -> Unit,
    private val onDismissed: () -> Unit,
    private val onOpenPage: (FlipboardActivity, String?) -> Unit
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        UserCommsManager.showUserComm(
            comm = item,
            activity = activity,
            anchorView = anchorView,
            onAction = onAction,
            onDismissed = onDismissed,
            onOpenPage = onOpenPage
        )
    }
}
