/*
 * Loads section items from the server and merges them into each Section. The public refresh
 * variants all go through refresh. With force it asks for a full stream; otherwise it makes a
 * streaming updateFeed request. loadMore asks for the next page. fetch skips sections already in
 * the shared fetching set, marks each claimed section loading and feeds streamed items through a
 * FeedItemConsumer into a FetchResult. When a section's stream ends, finish merges, saves and
 * posts item, end or failure events. parseItems turns a response body into FeedItem objects, one
 * JSON value at a time.
 */
package flipboard.service

import android.app.Activity
import app.android.util.Observer
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.io.EOFException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fetches the items of sections from the server's updateFeed stream and hands them to the sections.
 */
object FeedUpdater {
    /**
     * One Gson instance decodes every streamed item.
     */
    private val gson = Gson()

    /**
     * Adds observer to every section before the fetch starts, so it hears the section messages the
     * fetch causes; cover section ids are sent joined by commas.
     */
    fun refreshSections(
        sections: List<Section>,
        wasAutoRefresh: Boolean,
        force: Boolean,
        limit: Int,
        coverSectionIds: List<String>,
        params: Map<String, Any>,
        observer: Observer<Section, Section.SectionMessage, Any>
    ): Boolean {
        for (section in sections) {
            section.addObserver(observer)
        }
        return refresh(sections, wasAutoRefresh, force, true, limit, coverSectionIds, params, null)
    }

    @JvmStatic
    fun refreshSection(section: Section, wasAutoRefresh: Boolean, force: Boolean = false): Boolean =
        refresh(listOf(section), wasAutoRefresh, force, true, 0, emptyList(), emptyMap(), null)

    /**
     * withSingleItem asks for exactly one item; otherwise a limit of 0 makes refresh use the
     * config's initial item count.
     */
    fun refreshSectionDefaults(section: Section, wasAutoRefresh: Boolean, force: Boolean, withSingleItem: Boolean = false): Boolean =
        refresh(listOf(section), wasAutoRefresh, force, true, if (withSingleItem) 1 else 0, emptyList(), emptyMap(), null)

    /**
     * The two subjects get the fetched sections only when no activity was given or the activity is
     * not finishing.
     */
    fun refreshSectionsDefaults(
        sections: Collection<Section>,
        wasAutoRefresh: Boolean,
        force: Boolean,
        limit: Int = 0,
        subject: io.reactivex.rxjava3.core.Observer<List<Section>>? = null,
        activity: Activity? = null,
        sectionFetchedSubject: io.reactivex.rxjava3.core.Observer<List<Section>>? = null
    ): Boolean = refresh(sections, wasAutoRefresh, force, true, limit, emptyList(), emptyMap()) { fetched ->
        if (activity == null || !activity.isFinishing) {
            subject?.onNext(fetched)
            sectionFetchedSubject?.onNext(fetched)
        }
    }

    /**
     * The only variant that passes replace through: false keeps existing items whose id was not
     * fetched, placed after the fetched ones (see finish). It never counts as an auto refresh.
     */
    fun refreshSectionWithParams(section: Section, force: Boolean, replace: Boolean, limit: Int = 0): Boolean =
        refresh(listOf(section), false, force, replace, limit, emptyList(), emptyMap(), null)

    fun updateFeed(section: Section, wasAutoRefresh: Boolean, force: Boolean): Boolean =
        refresh(listOf(section), wasAutoRefresh, force, true, 0, emptyList(), emptyMap(), null)

    /**
     * updateObserver receives the fetched sections once all of them end, without any activity
     * check.
     */
    fun updateFeeds(
        sections: List<Section>,
        wasAutoRefresh: Boolean,
        force: Boolean,
        limit: Int,
        updateObserver: io.reactivex.rxjava3.core.Observer<List<Section>>? = null
    ): Boolean = refresh(sections, wasAutoRefresh, force, true, limit, emptyList(), emptyMap()) { fetched ->
        updateObserver?.onNext(fetched)
    }

    fun fetchNew(section: Section, wasAutoRefresh: Boolean, force: Boolean): Boolean =
        refresh(listOf(section), wasAutoRefresh, force, true, 0, emptyList(), emptyMap(), null)

    fun fetchMore(section: Section, includeAds: Boolean): Boolean = loadMore(section, includeAds)

    @JvmStatic
    fun loadMore(section: Section, includeAds: Boolean): Boolean {
        // A section with no next page key has nothing more to load, so no request is made and
        // false is returned.
        val pageKey = section.getNextPageKey() ?: return false
        // The page size comes from the config, not from the caller.
        val limit = AppSettings.current().FeedFetchLoadMoreItemCount
        // loadMore true makes finish append the fetched items after the current ones; in that mode
        // the replace argument is not consulted.
        return fetch(listOf(section), true, false, includeAds, limit, null) {
            FlipboardManager.getInstance().flapClient.getClient()
                .updateFeedPaged(it.remoteId, limit, pageKey, it.findNglConfig() != null)
                .flatMap(::parseItems)
        }
    }

    /**
     * Routes one streamed item. Sidebar items and invites go to the section rather than its list,
     * and the section's own item updates its metadata. Other items are filtered before joining the
     * result, up to limit.
     */
    @JvmStatic
    fun processRefreshItemStatic(
        timestamp: Long,
        user: User2,
        section: Section,
        includeAds: Boolean,
        limit: Int,
        updateHandler: FetchResult,
        item: FeedItem
    ) {
        if (item.isSidebar) {
            section.handleSidebarItem(item)
            return
        }
        // an invite to contribute (the feed of an invite link's section starts with it): the section's page offers it
        val invite = item.invite
        if (invite != null) {
            section.emitChange(Section.SectionChange.InviteAdded(invite))
            return
        }
        if (item.isSection && item.section?.remoteid?.let { section.matchesRemoteId(it) } == true) {
            // the feed's own section: its title, for a section known only by its id (the TV home's rows)
            if (section.title == null) section.tocSection.title = item.section?.title
            // a magazine's: its owner, whom isOwner compares with, and the owner's name, which its section switcher shows ("By ...")
            item.section?.userid?.let { section.tocSection.userid = it }
            section.meta.authorDisplayName = item.section?.authorDisplayName
            // a community's: what joins it and whether the reader is a member, which its join button shows (JoinGroupButton hears SectionCreated),
            // and its description, which its members sheet shows
            item.section?.let { own ->
                own.joinTarget?.let {
                    section.meta.joinTarget = it
                    section.meta.isMember = own.isMember
                    section.meta.authorDescription = own.authorDescription
                    Section.sectionEventsBus.post(Section.SectionEvent.SectionCreated(section))
                }
            }
            return
        }
        // && binds tighter than ||, so ads are skipped only when includeAds is false, while items
        // the user hides are skipped in every case.
        if (!includeAds && item.type == "ad" || user.shouldHideItem(item, true)) {
            return
        }
        @Suppress("UNCHECKED_CAST")
        val items = updateHandler.resultItems as MutableList<FeedItem>
        // A limit of 0 or less means no cap. With limit 3, the fourth and later items are dropped,
        // though the stream is still read to its end.
        if (limit > 0 && items.size >= limit) {
            return
        }
        items.add(item)
        // The timestamp is the one taken when the fetch began, so all items of one fetch stamp the
        // same time.
        section.setLastUpdateTime(timestamp)
        // Only the first item pickTocItem accepts is taken; clearing the flag stops further picks
        // for this fetch.
        if (updateHandler.shouldFindNewTocItem && section.pickTocItem(item)) {
            updateHandler.shouldFindNewTocItem = false
        }
    }

    private fun refresh(
        sections: Collection<Section>,
        wasAutoRefresh: Boolean,
        force: Boolean,
        replace: Boolean,
        limit: Int,
        coverSectionIds: List<String>,
        params: Map<String, Any>,
        onDone: ((List<Section>) -> Unit)?
    ): Boolean {
        // A positive limit wins; 0 falls back to FeedFetchInitialItemCount from the config.
        val itemCount = if (limit > 0) limit else AppSettings.current().FeedFetchInitialItemCount
        // For example, ["a","b"] becomes "a,b"; with no ids, null is sent instead.
        val coverSections = if (coverSectionIds.isEmpty()) null else coverSectionIds.joinToString(",")
        // Refreshes always include ads and are never load-more fetches.
        return fetch(sections, false, replace, true, itemCount, onDone) { section ->
            val client = FlipboardManager.getInstance().flapClient.getClient()
            // A forced refresh takes the stream list of the response. A null stream yields no
            // items, and with replace true the section then ends up empty.
            if (force) {
                client.refreshFeedStream(section.getResolvedRemoteId()).flatMapIterable { it.stream ?: emptyList() }
            } else {
                // A non-forced request posts an empty JSON object body and parses the streamed
                // reply with parseItems.
                client.updateFeedFromBody(
                    section.getResolvedRemoteId(), wasAutoRefresh, itemCount, coverSections, section.findNglConfig() != null,
                    params, "{}".toRequestBody("application/json".toMediaType())
                ).flatMap(::parseItems)
            }
        }
    }

    /** The sections whose fetch is under way. */
    private val fetching: MutableSet<Section> = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())

    /**
     * Returns false only when every section is already being fetched and there is no onDone.
     * Otherwise it returns true at once, while the requests run off the calling thread.
     */
    private fun fetch(
        sections: Collection<Section>,
        loadMore: Boolean,
        replace: Boolean,
        includeAds: Boolean,
        limit: Int,
        onDone: ((List<Section>) -> Unit)?,
        request: (Section) -> Observable<FeedItem>
    ): Boolean {
        // a section's own loading flag is also set by its owner before its first fetch (notifications, favorites)
        val toFetch = sections.filter { fetching.add(it) }
        if (toFetch.isEmpty()) {
            // every fetch asked for is under way (a screen opened again before they ended): its caller hears when they end
            onDone ?: return false
            // take(size) completes after as many End or Failure events as sections were asked for,
            // then onDone receives the whole list.
            Observable.merge(sections.map { it.loadEventsSubject.events().filter { e -> e is Section.ItemEvent.End || e is Section.ItemEvent.Failure } })
                .take(sections.size.toLong()).ignoreElements().subscribe { onDone(sections.toList()) }
            return true
        }
        // Counts unfinished sections so that onDone runs once, after the last claimed section
        // ends, on whichever thread that is.
        val remaining = AtomicInteger(toFetch.size)
        val user = FlipboardManager.getInstance().user
        for (section in toFetch) {
            section.setLoading(true)
            // Beginning is posted before the request is subscribed, so listeners can show loading
            // first.
            section.loadEventsSubject.post(Section.ItemEvent.Beginning(loadMore))
            val result = FetchResult(ArrayList(), !loadMore)
            val consumer = FeedItemConsumer(System.currentTimeMillis(), user, section, includeAds, limit, result)
            // Shared by the error and completion paths. Rx delivers only one of them, so each
            // section is finished once and removed from fetching.
            val onEnd = { error: Throwable? ->
                fetching.remove(section)
                finish(section, result, loadMore, replace, error)
                if (remaining.decrementAndGet() == 0) {
                    // onDone gets only the sections this call claimed; sections already in flight
                    // when it was called are not in the list.
                    onDone?.invoke(toFetch)
                }
            }
            // subscribeOn moves the request, and with it item parsing and the consumer, off the
            // calling thread.
            request(section)
                .subscribeOn(Schedulers.io())
                .subscribe({ consumer.accept(it) }, { onEnd(it) }, { onEnd(null) })
        }
        return true
    }

    /**
     * Merges by mode. With existing items [a,b,c] and fetched items [d,b], load more gives
     * [a,b,c,d,b], replace gives [d,b], and a merge gives [d,b,a,c].
     */
    private fun finish(section: Section, result: FetchResult, loadMore: Boolean, replace: Boolean, error: Throwable?) {
        if (error == null) {
            val fetched = result.resultItems
            val fetchedIds = fetched.mapNotNull { it.id }.toSet()
            val items = when {
                loadMore -> section.getItems() + fetched
                replace -> fetched
                else -> fetched + section.getItems().filter { it.id !in fetchedIds }
            }
            section.replaceItems(items)
            section.markFetched(true)
            section.saveSection()
            section.setHasFetched(true)
            // Item events go out only after the list is replaced and saved, so listeners reading
            // the section see the new items.
            for (item in fetched) {
                section.loadEventsSubject.post(Section.ItemEvent.Item(loadMore, item))
            }
            section.loadEventsSubject.post(Section.ItemEvent.End(loadMore))
        } else {
            // On failure, the section's items and saved copy stay as they were, and the items
            // collected so far are dropped.
            section.loadEventsSubject.post(Section.ItemEvent.Failure(loadMore, error))
        }
        result.notifiedFetchEnd = true
        section.setLoading(false)
    }

    /**
     * Lenient mode lets the reader take several top-level JSON values from one body. Reading stops
     * once the subscriber disposes, and the body is closed either way. A decode exception thrown
     * here reaches the subscriber as an error, which finish turns into a Failure event.
     */
    private fun parseItems(body: ResponseBody): Observable<FeedItem> = Observable.create { emitter ->
        body.use {
            val reader = JsonReader(it.charStream())
            reader.isLenient = true
            while (!emitter.isDisposed && reader.peekOrEnd() != JsonToken.END_DOCUMENT) {
                val item: FeedItem? = gson.fromJson(reader, FeedItem::class.java)
                // A value that decodes to null is skipped instead of being emitted.
                if (item != null) {
                    emitter.onNext(item)
                }
            }
        }
        emitter.onComplete()
    }

    /** The next token; an empty stream (a section without items) ends at once. */
    private fun JsonReader.peekOrEnd(): JsonToken = try {
        peek()
    } catch (e: EOFException) {
        JsonToken.END_DOCUMENT
    }
}
