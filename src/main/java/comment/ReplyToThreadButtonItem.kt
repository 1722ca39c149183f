/*
 * Carries a feed item, its comment count and whether it is the main conversation, as a reply
 * button entry in a comment list.
 */
package comment

import flipboard.model.FeedItem

class ReplyToThreadButtonItem(val feedItem: FeedItem,
                              val commentCount: Int,
                              val isMainConversation: Boolean): CommentListItem(CommentaryItemType.REPLY_TO_THREAD_BUTTON)
