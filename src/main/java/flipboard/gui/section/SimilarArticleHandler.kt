package flipboard.gui.section

import app.hash.MemoryCache
import events.EditionChangedEvent
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.android.util.isNotEmpty
import app.android.util.mapNotNull
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import json.JsonStream
import json.JsonStreamAdapter
import json.JsonUtil
import okhttp3.ResponseBody
import app.ads2.DfpAdHelper
import app.ads2.FlipLog
import java.util.concurrent.TimeUnit

/**
 * Waits a configured delay, fetches the feed named by an item's more-stories link, and hands the
 * first acceptable candidate to articleInsertHandler. It then records that candidate in the
 * section's pending items.
 */
class SimilarArticleHandler(
    private val section: Section,
    private val articleInsertHandler: (FeedItem) ->
        Unit
) {

    /**
     * Items already passed to articleInsertHandler. insertSimilarArticles skips any item found
     * here, so each item starts at most one lookup until clearInsertedItems empties the set.
     */
    private val insertedItems: MutableSet<FeedItem> = HashSet()
    /**
     * The single in-flight delayed lookup. doFinally resets it to null once the chain completes,
     * errors or is disposed.
     */
    private var pendingSubscription: Disposable? = null
    private val log: FlipLog = FlipLog.getLogger(TAG)

    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /**
     * Passing false leaves any pending lookup running; only true disposes it.
     */
    fun cancel(cancelPendingInsertion: Boolean) {
        if (cancelPendingInsertion) {
            log.debug("Canceling similar article insertion")
            pendingSubscription?.dispose()
        }
    }

    fun insertSimilarArticles(item: FeedItem) {
        val remoteId = item.moreStoriesUserSectionLink
            ?.remoteid
        // An item with no more-stories link, or with an empty remote id, gets no lookup.
        if (remoteId == null || remoteId.isEmpty()) {
            log.debug("No provided section links to retrieve similar stories.")
            return
        }

        // Read on every call, so a changed cached delay applies to the next request.
        val timeoutSeconds =
            MemoryCache.similarArticleDelaySeconds

        // A negative delay disables similar article insertion
        if (timeoutSeconds >= 0 && !wasInserted(item)) {
            // Disposing first keeps at most one lookup pending, so a quick second call replaces
            // the first instead of adding a second insertion.
            pendingSubscription?.dispose()
            // The chain waits the delay, then fetches and parses the feed. From each list it keeps
            // the first candidate that is neither muted for the current user nor a duplicate
            // source, and inserts that candidate on the main thread. If every candidate is
            // filtered out, mapNotNull drops the null and nothing is inserted.
            pendingSubscription = Observable.just(remoteId)
                .delay(timeoutSeconds, TimeUnit.SECONDS)
                .flatMap(::getSimilarArticles)
                .mapNotNull { similarItems ->
                    similarItems
                        .filter {
                            // The user is read per candidate at filter time, not when the request
                            // was made.
                            val session =
                                FlipboardManager.instance.currentUser
                            !session.isItemMutedRecursive(it, true) &&
                                !hasDuplicateSource(it)
                        }
                        .firstOrNull()
                }
                .observeOnMainThread()
                .doOnNext(::insertSimilarItem)
                .doFinally { pendingSubscription = null }
                .subscribeWith(EditionChangedEvent())
        }
    }

    private fun getSimilarArticles(remoteId: String): Observable<List<FeedItem>> {
        val similarArticlesObservable = FlipboardManager
                .instance.flapClient.api
            .getFeedUpdate(remoteId)
        // The request is subscribed on the IO scheduler. Streamed items are reduced to non-empty
        // groups, and each group emits its own child list, so a response with two such groups
        // sends two lists downstream.
        return similarArticlesObservable
            .subscribeOnIo()
            .flatMap(::parseFeedItems)
            .filter(::isNonEmptyGroup)
            .map(::getGroupItems)
    }

    private fun insertSimilarItem(feedItem: FeedItem) {
        val adHints = section.meta.adHints
        if (feedItem.sourceDomain != null && adHints != null) {
            val adUnit = DfpAdHelper.findDfpAdUnit(adHints)
            if (adUnit != null) {
                val kvs = adUnit.kvs
                if (kvs != null) {
                    // Add the article's domain to the ad unit's targeting values
                    var domains = kvs["source_domains"] as? List<String?>
                    if (domains == null) {
                        domains = ArrayList()
                    }
                    if (!domains.contains(feedItem.sourceDomain)) {
                        domains = domains + feedItem.sourceDomain
                    }
                    val updatedKvs = kvs.toMutableMap()
                    updatedKvs["source_domains"] = domains
                    adUnit.kvs = updatedKvs
                }
            }
        }
        // The handler runs first. Only then is the item marked inserted and pending, so later
        // hasDuplicateSource checks see its URL.
        log.debug("Attempting to insert similar feed item: " + feedItem.title)
        articleInsertHandler(feedItem)
        insertedItems.add(feedItem)
        section.pendingItems.add(feedItem)
    }

    companion object {
        private val TAG: String = SimilarArticleHandler::class.java.simpleName

        private fun parseFeedItems(responseBody: ResponseBody): Observable<FeedItem> {
            val feedItemStream: JsonStream<FeedItem> =
                JsonUtil.fromJsonStreaming(
                    responseBody.byteStream(),
                    FeedItem::class.java
                )

            // Each FeedItem parsed from the response body becomes one emission.
            return Observable.fromIterable(JsonStreamAdapter.toIterable(feedItemStream))
        }

        /**
         * Only group items with children pass; plain items in the response are dropped.
         */
        private fun isNonEmptyGroup(item: FeedItem): Boolean =
            item.isGroup && item.items.isNotEmpty()

        private fun getGroupItems(item: FeedItem): List<FeedItem> = item.items.orEmpty()
    }

    /**
     * Whether an item with the same source URL is already in the section or waiting to be inserted.
     */
    private fun hasDuplicateSource(item: FeedItem): Boolean {
        // AMP items are compared by AMP URL only and other items by source URL only. Both the
        // section's shown items and its pending items count.
        if (item.isAMP()) {
            if (section.items.any { it.sourceAMPURL == item.sourceAMPURL }) {
                return true
            }
            return section.pendingItems.any { it.sourceAMPURL == item.sourceAMPURL }
        }
        if (section.items.any { it.sourceURL == item.sourceURL }) {
            return true
        }
        return section.pendingItems.any { it.sourceURL == item.sourceURL }
    }

    private fun wasInserted(item: FeedItem): Boolean = insertedItems.contains(item)
}
