/*
 * Comment row holding the displayed comment, its item, nesting level and replied-to comment.
 */
package comment

import flipboard.model.Commentary
import flipboard.model.FeedItem

class CommentReplyRow(
    val displayComment: Commentary,
    val replyItem: FeedItem,
    val indentationLevel: Int,
    val replyComment: Commentary,
) : CommentListItem(
    CommentaryItemType.COMMENT,
)
