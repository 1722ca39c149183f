/*
 * Carries a count as a thread overflow entry in a comment list.
 */
package comment

class ThreadOverflowItem(val threadOverflowCount: Int) : CommentListItem(CommentaryItemType.THREAD_OVERFLOW)
