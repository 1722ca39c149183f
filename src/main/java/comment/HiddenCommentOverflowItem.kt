/*
 * Wraps a commentary result item and its hidden comments as a hidden comment overflow entry in a
 * comment list.
 */
package comment

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

class HiddenCommentOverflowItem(val resultItem: CommentaryResult.Item, val hiddenCommentsList: List<Commentary>)
        : CommentListItem(CommentaryItemType.HIDDEN_COMMENT_OVERFLOW)
