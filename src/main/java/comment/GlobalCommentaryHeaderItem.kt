/*
 * Wraps one commentary result item as a global commentary header entry in a comment list.
 */
package comment

import flipboard.model.CommentaryResult

class GlobalCommentaryHeaderItem(val commentaryResultItem: CommentaryResult.Item): CommentListItem(CommentaryItemType.GLOBAL_COMMENTARY_HEADER)
