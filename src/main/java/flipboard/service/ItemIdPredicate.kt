/*
 * Tests whether a feed item's id equals the stored id string.
 */
package flipboard.service

import flipboard.model.FeedItem

internal class ItemIdPredicate(private val id: String) : Function1<FeedItem, Boolean> {
    override fun invoke(it: FeedItem) = it.id == id
}
