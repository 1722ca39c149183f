package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * To mark items that provide a list of sub-items.
 */
interface ItemListProvider {
    /**
     * Sub-items this item wraps, e.g. a carousel's covers.
     */
    val items: List<ValidItem<FeedItem>>
}
