/*
 * List row pairing a result item with an overflow count.
 */
package comment

import flipboard.model.CommentaryResult

class CommentOverflowRow(
    val resultItem: CommentaryResult.Item,
    val overflowCount: Int,
) : CommentListItem(CommentaryItemType.COMMENT_OVERFLOW)
