/*
 * Listener that blocks a comment's author through the adapter once that comment is flagged.
 */
package comment

import app.ads2.SocialHelper

class PostLoginVoteCallback(
    private val adapter: CommentsAdapter,
    private val holder: CommentViewHolder
) : SocialHelper.FlagCommentListener {
    override fun onCommentFlagged() {
        adapter.blockAuthor(holder.comment)
    }
}
