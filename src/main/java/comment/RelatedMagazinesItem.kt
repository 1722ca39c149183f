/*
 * Wraps a list of magazines as a related magazines entry in a comment list.
 */
package comment

import flipboard.model.Magazine

class RelatedMagazinesItem(val relatedMagazineList: List<Magazine>)
    : CommentListItem(CommentaryItemType.RELATED_MAGAZINES)
