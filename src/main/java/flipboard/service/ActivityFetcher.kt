/*
 * Keeps per-item activity (commentary) fresh for feed items by fetching it from the activity API
 * and remembering the latest result per id. fetchActivity claims each id in fetchingIds so only
 * one request per id is in flight. It then either calls the API on wifi, caching each returned
 * item as JSON, or, when offline or off wifi, releases the claims and answers from the cache with
 * short-lived placeholders. fetchActivityForItems turns a result into expiry times on the matching
 * FeedItems. The companion picks which items near the current page still need activity and hands
 * them to the fetcher.
 */
package flipboard.service

import android.util.ArrayMap
import events.EditionChangedEvent
import flipboard.gui.section.Group
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import json.JsonUtil
import app.ads2.DebugLogger as Logger
import app.android.util.subscribeOnIo
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches activity for feed items and caches the results
 */
class ActivityFetcher {

    /**
     * A cache that holds onto the most recent commentary results.
     */
    private val cache: MutableMap<String, String> = Collections.synchronizedMap(object : LinkedHashMap<String, String>(100, 1f, true) {
        // With access order on, the eldest entry is the least recently used, so once a put pushes
        // the size to 1001 that entry is dropped and at most 1000 ids stay cached.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            return size > 1000
        }
    })

    /**
     * Ids that are currently being fetched and should not be fetched again, each mapped to itself.
     */
    private val fetchingIds = ConcurrentHashMap<String, String>()

    fun fetchActivity(ids: Collection<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        val needed = ArrayList<String>()
        for (id in ids) {
            // putIfAbsent returns null only for the caller that inserted the id, so it claims the
            // id atomically; an id already in flight, or repeated later in the same ids, is
            // skipped.
            if (!id.startsWith("synthetic") && fetchingIds.putIfAbsent(id, id) == null) {
                needed.add(id)
            }
        }
        activityLog.d { "${needed.size} of ${ids.size} ids need fetching" }
        // Still calls back with an empty list when every id was skipped, so the caller always gets
        // a result.
        if (needed.isEmpty()) {
            val result = CommentaryResult()
            result.items = emptyList()
            onFetchSuccess(result)
            return
        }
        if (!FlipboardManager.instance.syncManager.isConnected()) {
            // Claims are released at once because no request will run; otherwise these ids would
            // stay blocked from later fetches.
            fetchingIds.keys.removeAll(needed)
            activityLog.d { "not fetching activity for ${needed.size} items, no connection" }
            deliverCachedResults(needed, onFetchSuccess)
            return
        }
        if (!FlipboardManager.instance.syncManager.isWifi) {
            fetchingIds.keys.removeAll(needed)
            activityLog.d { "not fetching activity for ${needed.size} items, no wifi" }
            deliverCachedResults(needed, onFetchSuccess)
            return
        }
        activityLog.d { "fetching activity for ${needed.size} items" }
        // Ids stay claimed until the request finishes; the callback runs only for a non-null
        // result, after the result has gone into the cache.
        FlipboardManager.instance.flapClient.activityApi.getActivity(needed).subscribeOnIo()
                .doOnNext { result ->
                    result?.let {
                        cacheResults(it)
                        onFetchSuccess(it)
                    }
                }
                .doFinally {
                    // Release the ids after a one second delay
                    FlipboardManager.instance.scheduleRunnable(1000) {
                        // doFinally runs on success, error or disposal, and the one second delay
                        // makes a repeat request for the same ids in that window skip them.
                        fetchingIds.keys.removeAll(needed)
                    }
                }
                .subscribe(EditionChangedEvent())
    }

    fun fetchActivityForItems(activityItems: Map<String, FeedItem>) {

        // fetch and set data
        fetchActivity(activityItems.keys, { result ->
            if (result.items == null) {
                // A null items list is only logged, and no FeedItem is changed.
                activityLog.d { "invalid result" }
            } else {
                activityLog.d { "result ${result.items}" }
                val time = System.currentTimeMillis()
                for (activityItem in result.items) {
                    val feedItem = activityItems[activityItem.id]
                    if (feedItem == null) {
                        activityLog.d { "null item for ${activityItem.id}" }
                        continue
                    }
                    // ttl is in seconds and the expiry is absolute, e.g. a cached item with ttl 60
                    // fetched at time T expires at T + 60000 ms.
                    feedItem.setActivity(activityItem, time + activityItem.ttl * 1000)
                }
            }
        })
    }

    /**
     * Returns without calling onResult when ids is empty; fetchActivity only calls this with a
     * non-empty list.
     */
    private fun deliverCachedResults(ids: List<String>, onResult: (CommentaryResult) -> Unit) {
        if (ids.isEmpty()) {
            return
        }
        var hitCount = 0
        val items = ArrayList<CommentaryResult.Item>()
        for (id in ids) {
            val json = cache[id]
            val item: CommentaryResult.Item? = if (json != null) {
                // If the cached JSON fails to parse, the item is null and is dropped, and it does
                // not count as a hit.
                JsonUtil.fromJson<CommentaryResult.Item>(json, CommentaryResult.Item::class.java)?.also {
                    // Results served from the cache get a 60 second ttl
                    it.ttl = 60
                    hitCount++
                }
            } else {
                // Placeholder item for an id that is not cached
                CommentaryResult.Item.make().also {
                    it.id = id
                    // A 10 second ttl lets an uncached id become eligible again soon, once it
                    // expires.
                    it.ttl = 10
                }
            }
            if (item != null) items += item
        }

        if (hitCount > 0) {
            activityLog.d { "found $hitCount cached entries of ${ids.size}" }
        }
        val result = CommentaryResult()
        result.items = items
        onResult(result)
    }

    private fun cacheResults(result: CommentaryResult) {
        // Each item is stored by its id, so a newer result for the same id replaces the older JSON
        // and marks that entry most recently used.
        result.items?.forEach { item ->
            cache[item.id] = JsonUtil.toJson(item)
        }
    }

    companion object {
        private val activityLog = Logger.getOrCreate("activity")
        /**
         * @param index index of the current group in [allGroups]
         */
        fun prefetchNearby(index: Int, allGroups: List<Group>) {
            // Window of two groups either side, clamped to valid indexes: index 1 with 10 groups
            // gives 0..3, and index 9 gives 7..9.
            val smallFetchRange = (index - 2).coerceAtLeast(0)..(index + 2).coerceAtMost(allGroups.size - 1)
            val feedItemsForSmallRange = smallFetchRange
                    .flatMap { allGroups[it].items }

            val itemsToFetch = collectActivityItems(feedItemsForSmallRange, true)
            // The wider range is only considered when something in the near window needs activity.
            if (itemsToFetch.isNotEmpty()) {
                val largeFetchRange =
                        ((index - 5).coerceIn(0, smallFetchRange.first)..(index + 5).coerceIn(smallFetchRange.last, allGroups.size - 1)).intersect(smallFetchRange)
                                .flatMap { allGroups[it].items }

                // In Map plus, keys from the right-hand map replace equal keys from itemsToFetch.
                FlipboardManager.instance.commentaryFetcher.fetchActivityForItems(itemsToFetch + collectActivityItems(largeFetchRange, true))
            }
        }

        /** Called when the page at [index] of [allGroups] is selected: prefetches the activity of the items around it. */
        fun logPageSelected(index: Int, allGroups: List<Group>) = prefetchNearby(index, allGroups)

        fun collectActivityItems(items: List<FeedItem>, includeSubItems: Boolean,
                             isTodayFeed: Boolean = false): Map<String, FeedItem> {
            // Returns an empty map at once when given no items.
            if (items.isEmpty()) {
                return emptyMap()
            }
            val feedItems = if (includeSubItems) {
                // Adds each item's refersTo and its child items after the items themselves, so
                // every one of them is checked.
                items + items.mapNotNull { it.refersTo } + items.flatMap {
                    it.items ?: emptyList() }
            } else {
                items
            }
            val activityItems = ArrayMap<String, FeedItem>()
            val currentTimeMs = System.currentTimeMillis()
            feedItems.map { it.primaryItem }.forEach {
                // The key depends on isTodayFeed: the item's section socialId for the today feed,
                // otherwise its itemActivityId, and the item is skipped when that key is null. A
                // later item with the same key replaces an earlier one.
                if (it.canFetchActivity() && it.shouldFetchActivity(currentTimeMs)) {
                    if (isTodayFeed) {
                         it.section?.socialId?.let { socialId -> activityItems[socialId] = it }
                    } else {
                        //otherwise fetch activity for this item
                        it.itemActivityId?.let { id -> activityItems[id] = it }
                    }
                }
                // Cross posts are checked for every primary item, even one that was not itself
                // eligible, and are always keyed by itemActivityId.
                it.crossPosts?.forEach {
                    if (it.canFetchActivity() && it.shouldFetchActivity(currentTimeMs)) {
                        it.itemActivityId?.let { id -> activityItems[id] = it }
                    }
                }
            }
            return activityItems
        }
    }

}
