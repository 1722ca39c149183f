/*
 * Hosts a ProfileView in a dialog fragment, and the view's lifetime follows the fragment's view.
 * onCreateView creates the view, keeps it in profileView and navigates it with "toc".
 * onDestroyView releases it before the base teardown runs. onResume gives the dialog window a
 * fixed width from resources and full height.
 */
package app.raldatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.dialog.DialogFragmentBase
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.ProfileView
import res.R
import app.android.util.getThemeDataValue
import app.android.util.unwrapContext

class ProfileFragment : DialogFragmentBase() {
    private var profileView: ProfileView? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = inflater.context.unwrapContext() as FlipboardActivity
        // The callback handed to ProfileView dismisses this dialog.
        val profileView = ProfileView(activity) { dismiss() }
        this.profileView = profileView
        profileView.setBackgroundColor(profileView.context.getThemeDataValue(R.attr.backgroundDefault))
        profileView.onNavigated(null, "toc")
        return profileView
    }

    override fun onDestroyView() {
        profileView?.release()
        // Clearing the field means a repeated onDestroyView finds null and skips release, and the
        // next onCreateView stores a fresh view.
        profileView = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.tablet_profile_dialog_width), -1)
    }
}
