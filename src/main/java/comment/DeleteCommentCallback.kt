/*
 * Confirms comment removal: on the dialog's positive button, asks the adapter to delete the
 * holder's comment, passing the activity along.
 */
package comment

import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.FlipboardActivity

class DeleteCommentCallback(
    private val adapter: CommentsAdapter,
    private val activity: FlipboardActivity,
    private val holder: CommentViewHolder
) : DialogCallback() {
    override fun onPositiveClick(dialog: DialogFragment) {
        adapter.deleteComment( activity, holder)
    }
}
