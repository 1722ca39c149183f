/*
 * Common base for comment list rows, carrying each row's view type.
 */
package comment

abstract class CommentListItem(val viewType: CommentaryItemType)
