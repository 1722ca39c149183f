/*
 * Reacts to the server's reply when the current user removes themselves as a contributor. On
 * success it reloads the user's magazines, then refreshes the section if the magazine is still
 * visible, or otherwise finishes the activity if it is still active. On error it posts an alert if
 * the activity is active.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R

class RemoveContributorCallback(private val magazine: Magazine,
                                private val section: Section,
                                private val activity: FlipboardActivity) : FlapClient.FlapCallback<Map<String, Any?>> {
    override fun onSuccess(result: Map<String, Any?>) {
        FlipboardManager.instance.currentUser.fetchMagazines()
        if (magazine.isMagazineVisible) {
            FeedUpdater.refreshSection(section, false, false)
        } else if (activity.isActive()) {
            // runOnMainOrPost makes sure finish() runs on the main thread.
            FlipboardManager.instance.runOnMainOrPost {
                activity.finish()
            }
        }
    }

    override fun onError(message: String?) {
        if (activity.isActive()) {
            CustomToast.postAlert(activity, activity.getString(R.string.remove_contributor_error))
        }
    }
}
