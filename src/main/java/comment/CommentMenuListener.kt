/*
 * Turns a tapped comment menu entry into an action by comparing the tapped index against four
 * configured ids, checked in the order flag, remove, block, copy. An index that matches none of
 * them does nothing. Each action works on the holder's bound comment through the adapter.
 */
package comment

import androidx.fragment.app.DialogFragment
import app.ads2.SocialHelper
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import app.res3.StringRes
import app.android.util.BottomSheetUtil

class CommentMenuListener(
    private val flagItemId: Int,
    private val holder: CommentViewHolder,
    private val adapter: CommentsAdapter,
    private val activity: FlipboardActivity,
    private val removeItemId: Int,
    private val blockItemId: Int,
    private val copyItemId: Int,
) : DialogCallback() {
    override fun onItemClick(clickedDialog: DialogFragment, i: Int) {
        if (i == flagItemId) {
            // Once the flag dialog reports a flag, this callback blocks the comment's author.
            val postLoginCallback: SocialHelper.FlagCommentListener = PostLoginVoteCallback(adapter, holder)
            SocialHelper.showFlagCommentDialog(
                holder.comment, adapter.section, adapter.feedItem,
                activity.supportFragmentManager, postLoginCallback, adapter.commentsView
            )
        } else if (i == removeItemId) {
            val dialog = AlertDialogFragment()
            dialog.titleRes = StringRes.remove_comment_title
            dialog.messageRes = StringRes.remove_comment_message
            dialog.positiveRes = StringRes.remove_comment_confirm
            dialog.negativeRes = StringRes.dialog_cancel
            // Deletion happens only on the dialog's positive button, through
            // DeleteCommentCallback; cancelling leaves the comment in place.
            dialog.setCallback(DeleteCommentCallback(adapter, activity, holder))
            dialog.show(activity.supportFragmentManager, "remove_comment")
        } else if (i == blockItemId) {
            // Blocks the author right away, with no confirmation dialog.
            adapter.blockAuthor(holder.comment)
        } else if (i == copyItemId) {
            BottomSheetUtil.copyToClipboard(adapter.commentsView.context, holder.comment.text)
        }
    }
}
