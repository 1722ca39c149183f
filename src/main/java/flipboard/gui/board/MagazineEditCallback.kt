/*
 * Handles the server reply to a magazine title or description edit. Both outcomes log the edit
 * event on the calling thread, with 1 for success and 0 for error. The rest of the work then runs
 * on the main thread. On success, the user's magazine is replaced, the progress dialog is closed,
 * a success toast is shown and the section defaults are refreshed. On error, the dialog is closed
 * and an error message is shown.
 */
package flipboard.gui.board

import dialogs.ProgressDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.gui.board.MagazineActions.logEditEvent
import app.res3.StringRes

class MagazineEditCallback internal constructor(private val section: Section, private val data: UsageEvent.MethodEventData,
                                                private val navFrom: String, private val magazine: Magazine,
                                                private val activity: FlipboardActivity, private val runnable: Runnable,
                                                private val progressDialog: ProgressDialog) :
        FlapClient.FlapCallback<Map<String, Any>> {

    /**
     * Removes the pending runnable from the manager, then dismisses the dialog, but only while the
     * activity is resumed.
     */
    fun onDismissRequested() {
        FlipboardManager.instance.removeCallbacks(runnable)
        if (activity.isResumed) {
            progressDialog.dismiss()
        }
    }

    override fun onSuccess(result: Map<String, Any>) {
        logEditEvent(section, UsageEvent.EventDataType.edit_title_description, data, navFrom, 1)
        FlipboardManager.instance.runOnMainOrPost {
            FlipboardManager.instance.currentUser.replaceMagazine(magazine)
            onDismissRequested()
            activity.toaster.showMessage(activity.getString(StringRes.edit_magazine_success))
            FeedUpdater.refreshSectionDefaults(section, true, false)
        }
    }

    override fun onError(message: String) {
        logEditEvent(section, UsageEvent.EventDataType.edit_title_description, data, navFrom, 0)
        FlipboardManager.instance.runOnMainOrPost {
            onDismissRequested()
            activity.toaster.showError(activity.getString(StringRes.edit_magazine_error))
        }
    }

}
