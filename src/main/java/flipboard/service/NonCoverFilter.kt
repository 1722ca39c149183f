/*
 * Predicate that keeps items not marked as section covers.
 */
package flipboard.service

import flipboard.model.FeedItem

internal object NonCoverFilter : Function1<FeedItem, Boolean> {
    override fun invoke(it: FeedItem) = !it.isSectionCover
}
