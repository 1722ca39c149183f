/*
 * Keeps the user's home-carousel favorites in sync between the server, a disk cache and an
 * in-memory set of sections. Methods that change favorites on the server then either drop the
 * cached "favorites" entry and refetch through fetchFavorites, or write the returned list and
 * version straight into the cache through cacheResponse. fetchFavorites serves from cache when the
 * cached entry is at least as new as the stored "version"; otherwise it asks the server. It turns
 * feed entries into Section objects via toSection, which also fills the shared sections set that
 * the lookup methods query. Loaded events go out on updates, which the init block watches to
 * trigger a server-side refresh.
 */
package flipboard.io

import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionCreationException
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import events.EditionChangedEvent
import app.util.Optional as FranchiseMeta
import events.Page
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import serialization.TypeDescriptor as j_2
import app.ads2.TimeFormatter
import io.reactivex.rxjava3.core.Observable

object FavoritesManager {

    /**
     * Every Section returned by toSection is added here and stays until clearAll or a successful
     * removeFavorites; the find, contains, filter and count methods read this set rather than the
     * cache.
     */
    private var sections = setOf<Section>()

    /**
     * Returns the number of sections, excluding dynamic feeds, from the user's
     * home carousel.
     */
    fun countDynamicFeeds(): Int {
        return sections.count { it.meta.dynamicFeed.not() }
    }

    /**
     * Reads all entries of the shared user-data cache via getAll, including the "favorites" and
     * "version" keys written here.
     */
    @JvmStatic
    val cacheValues: Map<String, Any>
        get() = getCache().getAll()

    @JvmStatic
    fun fetchFavorites(): Observable<FavoritesAndOptOuts> {
        // Set only when the server path stores a non-null list, and read after the main-thread
        // hop, so Loaded is posted for server data but not for cache hits or error fallbacks; a
        // fresh ref per call keeps concurrent fetches apart.
        val isFromServer = Ref.BooleanRef()
        // Logged-out users get an empty result at once, with no cache or network access.
        return if (FlipboardManager.instance.getCurrentUser().isLoggedIn) {
            Observable
                    .fromCallable { readCachedFavorites() }
                    .subscribeOnIo()
                    .flatMap { (value) ->
                        when {
                            // Cache hit needs a list and a version not older than the stored one:
                            // cached version 4 with stored version 4 is a hit, but after
                            // cacheVersion(6) it is a miss and the server is asked.
                            value?.value != null && value.version >= cachedVersion -> Observable.just(value)
                            else ->
                                FlipboardManager.instance.getFlapClient().api.getCarouselFavorites(cachedVersion, TimeFormatter.getLocalTimeSeconds())
                                        .map { FavoritesWithVersion(it.results, it.optOut?.feedSections, it.version) }
                                        .doOnNext { version ->
                                            if (version.value != null) {
                                                // Written under the same keys that
                                                // readCachedFavorites and cachedVersion read, so the
                                                // next call hits the cache.
                                                getCache().put("favorites", version)
                                                cacheVersion(version.version)
                                                isFromServer.element = true
                                            }
                                        }
                                        .onErrorReturn { value ?: FavoritesWithVersion(emptyList(), emptyList(), cachedVersion) } // Fall back on cache
                        }
                    }
                    .observeOnMainThread()
                    .map { version ->
                        val favorites = version?.value?.map(::toSection) ?: emptyList()
                        // Null lists from either path become empty lists.
                        val optOuts = version?.optOut?.map(::toSection) ?: emptyList()
                        // Updated on the main thread; getFavoriteCount returns this last value.
                        favoriteCount = favorites.size
                        // Each returned favorite is flagged as loading before subscribers see the
                        // result.
                        favorites.forEach { it.setLoading(true) }
                        FavoritesAndOptOuts(favorites, optOuts)
                    }
                    .doOnNext {
                        if (isFromServer.element) updates.post(FavoritesEvent.Loaded(it))
                    }
        } else Observable.just(FavoritesAndOptOuts(emptyList(), emptyList()))
    }

    /**
     * Wraps the cached entry, or null when absent or unreadable, because an RxJava fromCallable
     * may not emit null; any exception while reading is printed and treated as a miss.
     */
    private fun readCachedFavorites(): FranchiseMeta<FavoritesWithVersion> {
        // The anonymous subclass lets j_2 carry the full generic type of FavoritesWithVersion at
        // runtime for getByType.
        val type = object : j_2<FavoritesWithVersion>() {}.getType()
        try {
            val favorites = getCache().getByType("favorites", type) as FavoritesWithVersion?

            // Walks the cached sections without keeping anything
            favorites?.value?.forEach { }

            return FranchiseMeta(favorites)
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }

        return FranchiseMeta(null)
    }

    /**
     * Falls back to 0 when no version is stored, for example right after clearAll.
     */
    @JvmStatic
    val cachedVersion: Int
        get() = getCache().get("version", Int::class.java) ?: 0

    /**
     * On success, drops the cached list and refetches from the server. On failure it first stores
     * any list and version the server sent back, then fails the stream: SectionCreationException
     * when the carousel limit is reached, IllegalStateException otherwise, so no refetch runs.
     */
    private fun Observable<AddFavoritesResponse>.addFavoritesFlow(): Observable<FavoritesAndOptOuts> =
        subscribeOnIo()
            .doOnNext { response ->
                if (!response.success) {
                    if (response.favorites != null) {
                        getCache().put("favorites", FavoritesWithVersion(response.favorites.results, response.favorites.optOut?.feedSections, response.favorites.version))
                        cacheVersion(response.favorites.version)
                    }
                    when {
                        response.maxReached -> throw SectionCreationException("Add favorites failed. Home Carousel limit reached!")
                        else -> throw IllegalStateException("Add favorites failed.")
                    }
                }
            }
            .flatMap {
                clearAndRefreshFavorites()
            }

    /**
     * For a logged-in user, the fetchFavorites started here reads the entry just cached, because
     * its version equals the stored one, so its own isFromServer stays false and it posts nothing;
     * the explicit Loaded post notifies listeners instead. A null results leaves cache and version
     * untouched.
     */
    private fun Observable<FavoritesResponse>.cacheResponse(): Observable<FavoritesResponse> {
        return doOnNext { response ->
            if (response.results != null) {
                getCache().put("favorites", FavoritesWithVersion(response.results, response.optOut?.feedSections, response.version))
                cacheVersion(response.version)
                fetchFavorites()
                    .doOnNext { updates.post(FavoritesEvent.Loaded(it)) }
                    .subscribe(EditionChangedEvent())
            }
        }
    }

    /**
     * Sends one usage event per call; numItems is attached only when positive, and nav_from is
     * whatever the caller passes.
     */
    private fun trackSectionEvent(section: Section, action: UsageEvent.EventAction, navFrom: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.type, section.feedType)
            if (section.numItems > 0) {
                set(UsageEvent.CommonEventData.ad_id, section.numItems)
            }
            set(UsageEvent.CommonEventData.ad_type, section.contentKey)
            set(UsageEvent.CommonEventData.referring_section_id, section.cursor)
            submit()
        }
    }

    @JvmStatic
    fun fetchFavoritesPage(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        // Asks the server to move an entry between two indexes, then refetches the whole list.
        return FlipboardManager.instance.getFlapClient().api.moveCarouselFavorite(cachedVersion, fromIndex, toIndex)
            .subscribeOnIo()
            .flatMap { clearAndRefreshFavorites() }
    }

    @JvmStatic
    fun cacheVersion(value: Int) {
        // Stored apart from the "favorites" entry; fetchFavorites compares the two to decide
        // whether the cache is current.
        getCache().put("version", value)
    }

    /**
     * Resolves a feed entry to a Section: first the user's own section with the lookup id, then
     * one already in sections, else a new one built from the entry's fields. The lookup id is
     * todayFeed when set, otherwise remoteid.
     */
    private fun toSection(it: FeedSection): Section {
        val feedSectionId = if (!it.todayFeed.isNullOrEmpty()) it.todayFeed else it.remoteid
        var section = FlipboardManager.instance.getCurrentUser().findSectionByRemoteId(feedSectionId)
        if (section == null) {
            section = sections.firstOrNull { x -> x.remoteId == feedSectionId }
            if (section == null) {
                val tocSection = TocSection(feedSectionId, it.feedType)
                tocSection._private = it._private
                tocSection.service = it.service
                tocSection.title = it.title
                tocSection.description = it.description
                tocSection.image = it.image
                tocSection.boardId = it.boardId
                tocSection.subsections = it.subsections ?: emptyList()
                tocSection.isTodayFeed = !it.todayFeed.isNullOrEmpty()
                section = Section(tocSection)
            }
        }

        // favoriteKey always keeps remoteid, even when the section was found through todayFeed;
        // the remove and opt-in/out calls send this key to the server.
        section.favoriteKey = it.remoteid
        section.meta.mastheadLogoLight = it.mastheadLogoLight
        section.meta.mastheadLogoDark = it.mastheadLogoDark
        section.meta.dynamicFeed = it.dynamicFeed
        section.meta.mastHeadAvatarLight = it.mastheadAvatarImageLight
        // Adds to the shared set on every conversion, including reused sections.
        sections = sections + section
        return section
    }

    @JvmStatic
    fun addFavorite(sectionToAdd: Section, from: String): Observable<FavoritesAndOptOuts> {
        trackSectionEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        // Sends the stored version with the add request; addFavoritesFlow handles success and
        // failure.
        return FlipboardManager.instance.getFlapClient().api.addCarouselFavoriteSection(cachedVersion, sectionToAdd.remoteId, sectionToAdd.title, sectionToAdd.imageUrl).addFavoritesFlow()
    }

    @JvmStatic
    fun clearAll() {
        // Clears the whole user-data cache, version included, so cachedVersion drops to 0.
        getCache().clear()
        sections = emptySet()
    }

    private fun clearAndRefreshFavorites(): Observable<FavoritesAndOptOuts> {
        // Removing only the list sends the next fetchFavorites past the cache to the server, since
        // a null cached list never counts as a hit; the stored version is kept and sent with that
        // request.
        getCache().remove("favorites")
        return fetchFavorites()
    }

    @JvmStatic
    fun findSection(sectionId: String): Section? =
        sections.firstOrNull { it.matchesRemoteId(sectionId) }

    /**
     * Topic feeds match on their own remoteId; boards match on meta.rootTopic and are skipped when
     * it is null; any other section never matches.
     */
    fun getSectionsByRootTopic(rootTopicId: String): List<Section> =
        sections.filter {
            when {
                it.isTopicFeed -> Section.FACTORY.remoteIdsMatch(rootTopicId, it.remoteId)
                it.isBoard() -> it.meta.rootTopic?.let { rootTopic ->
                    Section.FACTORY.remoteIdsMatch(rootTopicId, rootTopic)
                } ?: false
                else -> false
            }
        }

    @JvmStatic
    fun getSectionsByService(service: String): List<Section> {
        return sections.filter { it.serviceName == service }
    }

    fun refreshFavorites() {
        clearAndRefreshFavorites().subscribe(EditionChangedEvent())
    }

    /**
     * Size of the favorites list from the latest logged-in fetchFavorites result; 0 until one
     * completes.
     */
    private var favoriteCount: Int = 0

    fun getFavoriteCount() = favoriteCount

    fun containsSection(section: Section): Boolean {
        return sections.any { it.isSameSection(section) }
    }

    fun isFavorite(section: Section): Boolean = containsSection(section)

    fun isFavorite(remoteId: String): Boolean = containsRemoteId(remoteId)

    fun getFavoriteSections(): List<Section> = sections.toList()

    fun containsRemoteId(remoteId: String): Boolean {
        // Exact string comparison, unlike findSection, which uses matchesRemoteId.
        return sections.any { it.remoteId == remoteId }
    }

    /**
     * Opts the section back in by favoriteKey; the list the server returns replaces the cache
     * through cacheResponse.
     */
    fun fetchSectionFavorite(section: Section): Observable<FavoritesResponse> {
        return FlipboardManager.instance.getFlapClient().api.optInCarouselFavorites(listOf(section.favoriteKey))
            .subscribeOnIo()
            .cacheResponse()
    }

    fun removeFavorite(sectionToRemove: Section, navFrom: String): Observable<FavoritesAndOptOuts> {
       return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    fun removeFavorites(sectionsToRemove: List<Section>, navFrom: String): Observable<FavoritesAndOptOuts> {
        sectionsToRemove.forEach { section ->
            trackSectionEvent(section, UsageEvent.EventAction.unfavorite, navFrom)
        }

        // Sends the favoriteKey values set by toSection, not remoteId.
        return FlipboardManager.instance.getFlapClient().api.removeCarouselFavorites(cachedVersion, sectionsToRemove.map { it.favoriteKey })
            .subscribeOnIo()
            .doOnNext {
                if (it.success) {
                    // The local set shrinks only when the server reports success; the refetch runs
                    // in either case.
                    sections = sections.minus(sectionsToRemove)
                }
            }
            .flatMap { clearAndRefreshFavorites() }
    }

    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        return FlipboardManager.instance.getFlapClient().api.moveCarouselFavorite(cachedVersion, fromIndex, toIndex)
            .subscribeOnIo()
            .flatMap { clearAndRefreshFavorites() }
    }

    /**
     * Opts the section out by favoriteKey, with the same caching path as fetchSectionFavorite.
     */
    fun optOutSection(section: Section): Observable<FavoritesResponse> {
        return FlipboardManager.instance.getFlapClient().api.optOutCarouselFavorites(listOf(section.favoriteKey))
            .subscribeOnIo()
            .cacheResponse()
    }

    fun addFavorites(sectionsToAdd: List<Section>, originalNavFrom: String): Observable<FavoritesAndOptOuts> {
        // Sections reached through an invite are tracked with the "branch_deep_link" source
        // instead of the caller's value.
        sectionsToAdd.forEach { section ->
            val navFrom = if (section.tocSection.fromInvite) "branch_deep_link" else originalNavFrom
            trackSectionEvent(section, UsageEvent.EventAction.favorite, navFrom)
        }
        // Unlike addFavorite, sends only remote ids, without titles or images.
        return FlipboardManager.instance.getFlapClient().api.addCarouselFavorites(cachedVersion, sectionsToAdd.map { it.remoteId })
            .addFavoritesFlow()
    }

    /**
     * Does nothing for logged-out users; otherwise fetches regardless of the cache and, through
     * cacheResponse, stores the result and posts Loaded.
     */
    fun syncFavorites() {
        val flipboard = FlipboardManager.instance
        if (flipboard.getCurrentUser().isLoggedIn) {
            flipboard.getFlapClient().api.getCarouselFavorites(cachedVersion, TimeFormatter.getLocalTimeSeconds())
                .subscribeOnIo()
                .cacheResponse()
                .subscribe(EditionChangedEvent())
        }
    }

    /**
     * fetchFavorites posts here after server fetches and cacheResponse after caching a response;
     * init listens here.
     */
    @JvmField
    val updates = Page<FavoritesEvent>()

    /**
     * True only for a Loaded event with at least one board that has no rootTopic, which
     * getSectionsByRootTopic could never match.
     */
    private fun shouldRefreshFavorites(it: FavoritesEvent): Boolean {
        return when (it) {
            is FavoritesEvent.Loaded -> it.favoritesAndOptOuts.userFavorites.any {
                it.isBoard() && it.meta.rootTopic == null
            }
            else -> false
        }
    }

    private fun refreshFavoritesOnServer(it: FavoritesEvent) {
        // The event itself is unused; only the server-side refresh call is triggered.
        FlipboardManager.instance.getFlapClient().favoritesRefresh.subscribeOnIo().subscribe(EditionChangedEvent())
    }

    /**
     * Runs once when the object is first used. throttleFirst passes the first qualifying event and
     * drops others for 3 seconds, so events at 0 s, 1 s and 4 s cause two refresh calls.
     */
    init {
        updates
            .events()
            .filter { shouldRefreshFavorites(it) }
            .throttleFirst(3, TimeUnit.SECONDS)
            .doOnNext { refreshFavoritesOnServer(it) }
            .subscribe()


    }

    /**
     * Loaded is the only event type declared here.
     */
    sealed class FavoritesEvent {
        class Loaded(val favoritesAndOptOuts: FavoritesAndOptOuts): FavoritesEvent()
    }
}
