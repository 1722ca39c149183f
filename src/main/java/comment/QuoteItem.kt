/*
 * Wraps a quoted comment and the feed item it replies to, with an indentation level defaulting to
 * 0, as a quote entry in a comment list.
 */
package comment

import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteItem(val quote: Commentary, val replyItem: FeedItem, val indentationLevel: Int = 0)
    : CommentListItem(CommentaryItemType.QUOTE)
