/*
 * Shows the favorites-full alert for the entered title, then marks on the shared usage event that
 * this alert was displayed; the event is not submitted here.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.FavoritesAlerts
import flipboard.toolbox.usage.UsageEvent

internal class TitleEnteredListener(private val activity: FlipboardActivity, private val event: UsageEvent): (String) -> Unit {
    override fun invoke(title: String) {
        FavoritesAlerts.showFavoritesFullAlert(activity, title, null)
        event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.displayed_favorites_full_alert)
    }
}
