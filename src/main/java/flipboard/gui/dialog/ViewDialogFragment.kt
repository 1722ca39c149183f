package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A dialog fragment showing a view made elsewhere, such as a consent library's web view; when not dismissible, touches outside it don't close it.
 * One rebuilt by the framework (after a rotation or a restored process) has no view, and closes.
 */
class ViewDialogFragment(private val contentView: View? = null) : DialogFragmentBase() {
    private var dismissible = true

    fun setDismissible(dismissible: Boolean) {
        this.dismissible = dismissible
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (contentView == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (contentView?.parent as? ViewGroup)?.removeView(contentView)
        return contentView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(dismissible)
        return dialog
    }
}
