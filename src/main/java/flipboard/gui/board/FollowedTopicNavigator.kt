/*
 * Shows the add-magazine tip for a followed topic section, only when shouldOpen is true.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import app.ads2.UserCommsManager

object FollowedTopicNavigator {

    fun openFollowedTopicSection(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String, shouldOpen: Boolean) {
        if (shouldOpen) {
            UserCommsManager.showAddMagazineTip(activity, followedTopicSection, navFrom)
        }
    }
}
