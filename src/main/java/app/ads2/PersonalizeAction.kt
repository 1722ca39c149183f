/*
 * Adds the section to favourites and runs that request with a loading indicator, logged as
 * add_to_home from personalize. Afterwards it either shows the topic-added follow-up or, for the
 * follow button, dismisses the follow tab tip.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineActions
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class PersonalizeAction(
    private val section: Section,
    private val remoteId: String,
    private val activity: FlipboardActivity
) : (String?, Int?) -> Unit {
    override fun invoke(buttonText: String?, which: Int?) {
        val observable = FavoritesManager.addFavorite(section, remoteId)
        MagazineActions.runWithLoading(
            observable,
            activity,
            remoteId,
            section,
            UsageEvent.EventDataType.add_to_home,
            UsageEvent.MethodEventData.personalize,
            remoteId
        )
        // Runs as soon as runWithLoading returns. A personalize-for-you section always gets the
        // follow-up; otherwise only remoteId "follow_button" marks the tip, and any other id does
        // nothing more.
        if (section.isPersonalizeForYou) {
            UserCommsManager.showTopicAddedCheckItOut(activity, section, remoteId)
        } else if (remoteId == "follow_button") {
            UserCommsManager.markDismissed("follow_tab_tip_id")
        }
    }
}
