/*
 * Chooses which item a like should target. It tries the primary item first, then the feed item
 * itself, and returns null when neither qualifies.
 */
package flipboard.model

import flipboard.service.FlipboardManager

internal class FeedItemItemForFlipboardLikeClosure2(private val feedItem: FeedItem) : () -> FeedItem? {

    override fun invoke(): FeedItem? {
        val primaryItem = feedItem.primaryItem
        // The primary item qualifies only if it can be liked, its service is "flipboard" and its
        // social activity id is not blank.
        if (primaryItem.canLike && primaryItem.service == "flipboard"
            && !primaryItem.flipboardSocialActivityId.isNullOrBlank()
        ) {
            return primaryItem
        }
        if (feedItem.canLike && !feedItem.flipboardSocialActivityId.isNullOrBlank()) {
            // The fallback also needs the current user to have an account for the item's social
            // service.
            if (FlipboardManager.instance.currentUser.hasAccountForService(feedItem.socialServiceName())) {
                return feedItem
            }
        }
        return null
    }
}
