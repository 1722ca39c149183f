/*
 * Shows search as a dialog fragment whose view comes entirely from a SearchPresenter. The
 * presenter is created in onCreateView, asked to navigate in onViewCreated, and released in
 * onDismiss. The later two calls depend on onCreateView having run, since reading the lateinit
 * presenter earlier throws.
 */
package app.raldatec

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.dialog.DialogFragmentBase
import flipboard.activities.FlipboardActivity
import res.R
import flipboard.gui.search.SearchPresenter
import app.android.util.getThemeDataValue
import app.android.util.unwrapContext

class SearchFragment(private val initialTargetSubtabId: String? = null) : DialogFragmentBase() {
    lateinit var presenter: SearchPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws ClassCastException unless the inflater's context unwraps to a
        // FlipboardActivity.
        val activity = inflater.context.unwrapContext() as FlipboardActivity
        presenter = SearchPresenter(activity, container, initialTargetSubtabId)
        val view = presenter.view
        view.setBackgroundColor(activity.getThemeDataValue(R.attr.backgroundDefault))
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        presenter.release()
    }

    override fun onResume() {
        super.onResume()
        // Width comes from a dimension resource; -1 is MATCH_PARENT, so the height fills the
        // window.
        dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.tablet_search_dialog_width), -1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the presenter's first navigation only after the view exists, passing null for
        // both arguments.
        presenter.onNavigated(null, null)
    }

    companion object {
        fun newInstance(targetSubTabId: String?): SearchFragment {
            return SearchFragment(targetSubTabId)
        }
    }
}
