package flipboard.service

import flipboard.activities.FlipboardActivity

/** Shows and dismisses an activity's blocking dialogs. */
object DialogHelper {

    /** Tag of the dialog shown by [showLoadingDialog]. */
    const val LOADING_DIALOG_TAG = "loading"

    /** Shows the activity's indeterminate progress dialog. */
    fun showLoadingDialog(activity: FlipboardActivity) {
        activity.progressBuilder().setIndeterminate(true).setCancelable(false).show()
    }

    /** Dismisses the activity's dialog named [tag]: the progress dialog for [LOADING_DIALOG_TAG], otherwise a dialog fragment. */
    fun dismissDialog(activity: FlipboardActivity, tag: String) {
        if (tag == LOADING_DIALOG_TAG) {
            activity.dismissProgressDialog()
        } else {
            (activity.supportFragmentManager.findFragmentByTag(tag) as? androidx.fragment.app.DialogFragment)?.dismissAllowingStateLoss()
        }
    }
}
