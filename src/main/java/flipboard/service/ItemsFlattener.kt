/*
 * Yields an item's child items as a sequence, or an empty one when it has none.
 */
package flipboard.service

import flipboard.model.FeedItem

internal object ItemsFlattener : Function1<FeedItem, Sequence<FeedItem>> {
    override fun invoke(item: FeedItem): Sequence<FeedItem> = item.items?.asSequence() ?: emptySequence()
}
