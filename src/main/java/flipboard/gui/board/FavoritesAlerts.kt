/*
 * Shows an alert saying the favorites are full, with the profile name placed into the message. The
 * primary action opens a favorites reorder sheet tagged favorites_full, and the secondary cancel
 * action has no handler.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog as DialogBuilder
import flipboard.toolbox.usage.UsageEvent
import resources.R
import app.android.util.MessageFormatter

object FavoritesAlerts {
    @JvmStatic
    fun showFavoritesFullAlert(activity: FlipboardActivity, profileName: String?, onDismiss: (() -> Unit)?) {
        val title = activity.getString(R.string.favorites_full_alert_title)
        val message = MessageFormatter.format(activity.getString(R.string.favorites_full_alert_message), profileName)

        val extras = DialogBuilder.create(
            activity = activity,
            title = title,
            description = message
        )
        // onDismiss goes only to the reorder sheet, so cancelling the alert never calls it.
        extras.setPrimaryActionRes(R.string.favorites_full_alert_manage) {
            FavoritesReorderSheet(activity, UsageEvent.MethodEventData.favorites_full, onDismiss).show()
        }
        extras.setSecondaryActionRes(R.string.cancel_button)
        extras.show()
    }
}
