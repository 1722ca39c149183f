/*
 * Carries a feed item and its optional section as a local commentary header entry in a comment
 * list.
 */
package comment

import flipboard.model.FeedItem
import flipboard.service.Section

class LocalCommentaryHeaderItem(val section: Section?, val item: FeedItem): CommentListItem(CommentaryItemType.LOCAL_COMMENTARY_HEADER)
