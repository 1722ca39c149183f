/*
 * Shows the notifications page as a dialog fragment. onCreateView builds a NotificationsPage for
 * the hosting activity and navigates it with no arguments. It then returns the page's view,
 * painted with the theme's default background.
 */
package app.raldatec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.dialog.DialogFragmentBase
import flipboard.activities.FlipboardActivity
import app.notifications.NotificationsPage
import res.R
import app.android.util.getThemeDataValue
import app.android.util.unwrapContext

class NotificationsFragment : DialogFragmentBase() {
    lateinit var presenter: NotificationsPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflater's context may be a wrapper, so it is unwrapped before the cast; a host that
        // is not a FlipboardActivity makes the cast throw.
        val activity = inflater.context.unwrapContext() as FlipboardActivity
        presenter = NotificationsPage(activity)
        presenter.onNavigated(null, null)
        val view = presenter.view
        view.setBackgroundColor(activity.getThemeDataValue(R.attr.backgroundDefault))
        return view
    }
}
