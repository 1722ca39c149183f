/*
 * Says whether a reply goes to a whole thread or to one comment.
 */
package comment

enum class ReplyTarget { REPLY_TO_THREAD, REPLY_TO_COMMENT }
