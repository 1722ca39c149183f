package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * LRU cache of [flipboard.model.FeedItem]s, keyed by section id and item id.
 */
object FeedItemCache {
    /**
     * Holds at most 200 items; LruCache counts each entry as 1 by default.
     */
    private val itemCache = LruCache<String, FeedItem>(200)

    private fun cacheKey(sectionId: String?, itemId: String): String {
        // ("s1", "i9") gives "s1|i9"; a null section gives just "i9".
        return listOfNotNull(sectionId, itemId).joinToString("|")
    }

    @JvmStatic
    fun cacheItem(section: Section?, item: FeedItem) {
        val itemId = item.id

        // Items without an id are never cached.
        if (itemId != null) {
            itemCache.put(cacheKey(section?.remoteId, itemId), item)
        }
    }

    fun getItem(sectionId: String?, itemId: String): FeedItem? {
        return itemCache.get(cacheKey(sectionId, itemId))
    }

    /** Whether [item] can be shown in a feed: it converts to a valid item. */
    @JvmStatic
    fun isDisplayable(item: FeedItem): Boolean = item.toValidItem() != null
}
