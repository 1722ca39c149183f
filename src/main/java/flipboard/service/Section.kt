/*
 * Models one feed, or section, around its table-of-contents record. It holds the section's items,
 * cover, sidebar groups and a lazily loaded Meta, and answers questions about the section's kind,
 * ownership and paging. Items come from the constructors, from replaceItems and mergeItems, or
 * lazily from SectionCache through ensureItems and getItemsObservable; replaceItems moves the old
 * items into seenItems, so findItem can still reach them. observeItems replays the held items as
 * ItemEvents and may ask the fetcher to refresh, while Meta setters raise a modified flag and
 * markFetched raises needsSync, and saveSection checks both before persisting. Observers receive
 * SectionMessage values when loading starts or stops, the toc item changes, sidebar data arrives
 * or the contributors change.
 */
package flipboard.service

import android.text.TextUtils
import android.util.Log
import app.android.util.DisplayItem
import app.android.util.RxUtil
import app.android.util.WebUtils
import flipboard.io.SectionCache
import flipboard.model.AdHints
import flipboard.model.AdMetricValues
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.Note
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserService
import flipboard.model.ValidSectionLink
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.model.toValidItem
import events.EventBus
import hk.Identity
import rx.ObserverAdapter as IgnoringObserver
import app.util.Optional
import app.hash.FeatureFlags
import ki.NglExperiment
import experiments.ForYouExperiment
import app.ads2.FlipLog
import app.ads2.SectionUtils
import qi.RemoteItemChecker
import app.res3.StringRes
import flipboard.model.BaseFavorites
import json.JsonUtil
import flipboard.service.AppSettings as RemoteConfig
import flipboard.service.FeedUpdater as SectionFetcher
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicBoolean
import flipboard.service.AccountReader as DataHolder

/**
 * Identity comes from tocSection.remoteid, which remoteId, sectionId, isSameSection and
 * matchesRemoteId all read; the secondary constructors only fill in the TocSection and sometimes
 * Meta before any items are set.
 */
class Section(val tocSection: TocSection) : DisplayItem<Section, Section.SectionMessage, Any>(), AccountInfo {
    /**
     * isEndMessage is true only for END_UPDATE and EXCEPTION, the two values that close an update;
     * the others report progress or new data along the way.
     */
    enum class SectionMessage(val isEndMessage: Boolean) {
        IN_PROGRESS(isEndMessage = false),
        NEW_TOC_ITEM(isEndMessage = false),
        END_UPDATE(isEndMessage = true),
        EXCEPTION(isEndMessage = true),
        NEW_COVER_ITEM(isEndMessage = false),
        NEW_SIDEBAR_DATA(isEndMessage = false),
        ACCEPT_INVITE(isEndMessage = false),
        CONTRIBUTORS_CHANGED(isEndMessage = false);
    }

    private var contributorsVisible: Boolean = false
    /**
     * Set by markFetched and cleared by saveSection and clearPendingSave; while it is true,
     * saveSection also writes the items to disk.
     */
    private var needsSync: Boolean = false
    /**
     * When true, isTocMatched reports true whatever toc item is held, so observeItems treats the
     * section as needing a refresh.
     */
    private var tocPinned: Boolean = false
    /**
     * Recomputed by updateSingleAuthor on every replaceItems; mergeItems leaves it as it was.
     */
    private var singleAuthor: Boolean = false
    /**
     * Set only by the single-item constructor; the standalone and single-item queries all return
     * it.
     */
    private var standaloneItem: Boolean = false
    /**
     * While pinned, isRefreshable reports false even if the section was never fetched.
     */
    private var pinned: Boolean = false
    /**
     * Null until loadContributors gets a successful response; removeMagazineContributor removes
     * entries from this same list in place.
     */
    private var contributorList: MutableList<Commentary>? = null
    private var foldable: Boolean = false
    /**
     * Zero means the section has no database row; hasDbId, and through it isFollowing, count any
     * non-zero id as followed.
     */
    private var databaseId: Int = 0
    /**
     * Restored from the "pos" value of a stored descriptor and shown by toString.
     */
    var position: Int = 0
    private var updated: Boolean = false
    /**
     * Stamped with the wall-clock time in milliseconds on each markFetched call.
     */
    private var lastFetchTime: Long = 0
    /**
     * Compared by hasStyle; the profile checks look for the "privateProfile" style here.
     */
    private var styleForC: String? = null
    /**
     * getResolvedRemoteId prefers this value, but remoteId and every match on it still read the
     * TocSection's id.
     */
    private var remoteIdOverride: String? = null
    var numItems: Int = 0
    var nextPage: String? = null
    var contentKey: String? = null
    var adMetrics: AdMetricValues? = null
    private var extrasMap: Map<String, Any>? = null
    /**
     * Marked transient, so serializers that honour the modifier leave the cache flag out.
     */
    @Transient
    private var fromCache: Boolean = false
    var cursor: String? = null
    /**
     * The item that stands for the section in the table of contents; setTocItem swaps a group for
     * its first child before storing it.
     */
    private var currentTocItem: FeedItem? = null
    private var sectionCover: FeedItem? = null
    /**
     * Only reset touches this field, clearing it together with the cover.
     */
    private var pendingCover: FeedItem? = null
    /**
     * Set by the item-built constructors and by setHasFetched; getItemsObservable clears it after
     * loading from the cache, and isRefreshable needs it false.
     */
    private var fetched: Boolean = false
    /**
     * True only for sections built from items in memory; it blocks the refresh in observeItems and
     * makes canFollow false, and isLocalOnly exposes it.
     */
    private var dirty: Boolean = false
    /** Whether the user's sections hold this section (User2 sets it as it adds, loads and removes them; the sections' fetch refreshes them, not observeItems); [dirty] is a section made here, never fetched. */
    private var inUserSections: Boolean = false
    /**
     * Items that replaceItems dropped, with ads filtered out by addSeenItems; findItem searches
     * them after the current items.
     */
    private var seenItems: Set<FeedItem> = emptySet()
    private var followable: Boolean = true
    /**
     * A bus for item load events; loadEvents, getLoadEvents and itemEventBus all return this same
     * instance.
     */
    val loadEventsSubject: EventBus<ItemEvent> = EventBus()
    /**
     * Serialized so that emitChange may be called from several threads without interleaved onNext
     * calls; observeChanges hands out only a hidden view of it.
     */
    private val sectionChangedSubject: Subject<SectionChange> = PublishSubject.create<SectionChange>().toSerialized()
    /**
     * Starts as an empty list rather than null, with room for four groups, so observeSidebarGroups
     * still goes to the cache until groups arrive.
     */
    private var sidebarGroupList: List<SidebarGroup>? = ArrayList(4)

    /** The key this section has in the user's home carousel favorites. */
    var favoriteKey: String? = null

    /**
     * The JVM name avoids a clash with the getSidebarGroups() function, which returns the nullable
     * list; this property never returns null.
     */
    @get:JvmName("sidebarGroupsOrEmpty")
    val sidebarGroups: List<SidebarGroup>
        get() = sidebarGroupList ?: emptyList()

    /**
     * On first access, Meta is read from SectionCache, or a fresh Meta is used when the cache has
     * none; constructors that touch meta therefore trigger this load while the object is being
     * built.
     */
    val meta: Meta by lazy {
        SectionCache.getMeta(this) ?: Meta()
    }

    /**
     * This class reassigns the list as a whole rather than changing it in place, so a list already
     * handed out by getItems keeps its contents.
     */
    private var sectionItems: List<FeedItem> = emptyList()
    /**
     * Cleared by every replaceItems and exposed through pendingItems.
     */
    private val pendingItemList: MutableList<FeedItem> = ArrayList()
    /**
     * Atomic so that setLoading can test for a real change and set the new value in one step.
     */
    private val refreshing = AtomicBoolean()
    private var placeholders: List<Any> = emptyList()

    /**
     * When the record carries no service, the remote id stands in for it; secondary constructor
     * bodies run after this and may overwrite it, even with null, in which case serviceName
     * reports the default service.
     */
    init {
        if (tocSection.service == null) {
            tocSection.service = tocSection.remoteid
        }
    }

    /**
     * Sidebar "group" items that arrived before a matching group existed; handleSidebarItem
     * applies them again at "EOS" and then empties the list.
     */
    private val pendingSidebarItems: MutableList<FeedItem> = ArrayList()

    companion object FACTORY {
        // Chosen once, when the companion is initialised, from the remote config flag; later
        // config changes do not switch it.
        @JvmField
        val NOTIFICATIONS_REMOTE_ID: String = if (RemoteConfig.getConfig().enableGroupNotification) "auth/flipboard/curator%2Fnotifications%2Fgroup" else "auth/flipboard/curator%2Fnotifications"
        const val ACTIVITY_TAB_REMOTE_ID: String = "auth/flipboard/curator/notifications/tab/activity"
        const val CONTENT_TAB_REMOTE_ID: String = "auth/flipboard/curator/notifications/tab/content"
        private val log: FlipLog = FlipLog.getInstance("section")
        val sectionEventsBus: EventBus<SectionEvent> = EventBus()

        // Returns the user's existing section with this remote id when findSection finds one;
        // otherwise it builds a section from the link and registers it with the user through
        // addSection.
        fun fromSectionLink(sectionLink: ValidSectionLink): Section {
            val usr = FlipboardManager.instance.user
            var section = usr.findSection(sectionLink.remoteId)
            if (section == null) {
                section = Section(sectionLink.remoteId,
                        sectionLink.feedType, sectionLink.title, sectionLink.service,
                        null, sectionLink.isPrivate)
                usr.addSection(section)
            }
            return section
        }

        @JvmStatic
        fun restoreFromDescriptor(dh: DataHolder): Section? {
            val bs = dh.getBlob("descriptor")
            if (bs != null) {
                try {
                    val tocSection: TocSection? = JsonUtil.fromJson(bs, TocSection::class.java)
                    tocSection?.remoteid
                    if (tocSection != null) {
                        val section = Section(tocSection)
                        section.position = dh.getInt("pos")
                        section.setDbId(dh.getInt("id"))
                        return section
                    }
                } catch (ex: Exception) {
                    FlipLog.main.logException(ex)
                }
            }
            return null
        }

        // Both ids gain an "auth/" prefix when they lack one before they are compared, so "a/b"
        // and "auth/a/b" match in either order.
        fun remoteIdsMatch(firstRemoteId: String, secondRemoteId: String): Boolean {
            val firstId = if (firstRemoteId.startsWith("auth/")) firstRemoteId else "auth/$firstRemoteId"
            val secondId = if (secondRemoteId.startsWith("auth/")) secondRemoteId else "auth/$secondRemoteId"
            return firstId == secondId
        }
    }

    /**
     * A null service falls back to the default service name, and title and sectionTitle both get
     * the given title.
     */
    constructor(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) : this(TocSection(remoteId, feedType)) {
        tocSection.sectionTitle = title
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = imageUrl
        tocSection._private = isPrivate
        tocSection.service = service ?: "flipboard"
    }

    /**
     * remoteid goes through toString because the search result's id is turned into text here; the
     * service is copied as it is, even when null.
     */
    constructor(sri: SearchResultItem) : this(TocSection(sri.remoteid.toString(), sri.feedType)) {
        tocSection.title = sri.title
        tocSection.sectionTitle = sri.title
        tocSection.imageUrl = sri.imageURL
        tocSection.service = sri.service
        tocSection.userid = sri.userid
    }

    /**
     * The feed type is taken only when the item is a ConfigSection, and sectionTitle falls back to
     * title; setting meta.numbered here loads Meta during construction.
     */
    constructor(csli: ContentDrawerListItemSection) : this(TocSection(csli.remoteid.toString(), (csli as? ConfigSection)?.feedType)) {
        tocSection.title = csli.title
        tocSection.sectionTitle = csli.sectionTitle ?: tocSection.title
        tocSection.imageUrl = csli.imageURL
        tocSection._private = csli._private
        meta.numbered = csli.enumerated
        tocSection.service = csli.service ?: "flipboard"
    }

    /**
     * This constructor copies the link's Image object rather than a URL, and also writes
     * canAddToFlipboard into Meta.
     */
    constructor(link: FeedSectionLink) : this(TocSection(link.remoteid, link.feedType)) {
        tocSection.title = link.title
        tocSection.sectionTitle = tocSection.title
        tocSection.image = link.image
        tocSection._private = link._private
        tocSection.isFollowingAuthor = link.isFollowingAuthor
        tocSection.userid = link.userID
        tocSection.service = link.service
        meta.canAddToFlipboard = link.canAddToFlipboard
    }

    constructor(topic: TopicInfo) : this(TocSection(topic.remoteid, topic.feedType)) {
        tocSection.title = topic.title
        tocSection.sectionTitle = tocSection.title
        tocSection.service = topic.service
    }

    /**
     * The caller supplies the translated title; first-run sections are always public and use the
     * default service.
     */
    constructor(frs: FirstRunSection, translatedTitle: String) : this(TocSection(frs.remoteid, frs.feedType)) {
        tocSection.title = translatedTitle
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = frs.imageURL
        tocSection.service = "flipboard"
        tocSection._private = false
    }

    /**
     * The remote id is the service name, and the title is the name that FlipboardManager's config
     * gives for that service.
     */
    constructor(us: UserService) : this(TocSection(us.service ?: "")) {
        tocSection.service = us.service
        tocSection.sectionTitle = FlipboardManager.instance.configService(us.service).name
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = us.profileImageUrl
        tocSection._private = true
    }

    /**
     * The remote id is the profile section's id when there is one, then the user service's name,
     * then the account's service; the feed type is "profile" only for the app's own user service.
     */
    constructor(account: Account) : this(
            TocSection(
                    account.userService?.profileSection?.remoteid ?: account.userService?.service ?: account.service,
                    if (account.userService?.service == "flipboard") "profile" else null
            )
    ) {
        val userService = account.userService
        if (userService != null) {
            tocSection.service = userService.service
            tocSection.title = account.name
            tocSection.imageUrl = userService.profileImageUrl
            tocSection._private = true
            // Only the user-service branch can supply a source URL; both branches mark the section
            // private.
            meta.sourceURL = userService.profileSection?.sourceURL
        } else {
            tocSection.service = account.service
            tocSection.title = account.name
            tocSection.imageUrl = account.imageUrl
            tocSection._private = true
        }
    }

    /**
     * Wraps one item as a private, standalone section; item.id must not be null, or the !! throws.
     * The section counts as fetched and dirty, so observeItems never asks for a refresh.
     */
    constructor(item: FeedItem) : this(item.id!!, item.feedType, null, item.service, null, true) {
        replaceItems(mutableListOf(item))
        fetched = true
        dirty = true
        standaloneItem = true
    }

    /**
     * The parent's children become the items, and any child without a sourceURL takes the
     * parent's; this changes the child FeedItem objects themselves.
     */
    constructor(item: FeedItem, primaryItem: FeedItem) : this(item.id!!, item.feedType, item.title, item.service, primaryItem.authorImage?.image, false) {
        replaceItems(item.items?.let { ArrayList(it) } ?: emptyList())
        sectionItems.filter { it.sourceURL == null }.forEach { it.sourceURL = item.sourceURL }
        fetched = true
        dirty = true
    }

    /**
     * A null sidebarGroups keeps the empty default list, so the sidebar is still looked up in the
     * cache later.
     */
    constructor(remoteId: String, feedType: String?, title: String, coverItems: List<FeedItem>, sidebarGroups: List<SidebarGroup>?) : this(remoteId, feedType, title, null, null, false) {
        replaceItems(coverItems)
        fetched = true
        dirty = true
        if (sidebarGroups != null) {
            this.sidebarGroupList = sidebarGroups
        }
    }

    // Updates the matching sidebar group with the items of a sidebar "group" item
    private fun updateSidebarGroup(item: FeedItem): SidebarGroup? {
        val group = sidebarGroupList?.asSequence()?.filter(SidebarGroupMatcher(item))?.firstOrNull()
        if (group != null) {
            group.clearItems()
            group.addItems(item.items)
            if (item.impressionValue != null) {
                group.impressionValue = item.impressionValue
            }
        }
        return group
    }

    // Group items are expanded into their children unless they are disco modules or carousels
    private fun flattenGroup(feedItem: FeedItem): List<FeedItem> {
        if (!feedItem.isDiscoMod && feedItem.type == "group") {
            if (feedItem.customizer?.customizations?.franchise?.preferredLayoutStyle != "carousel") {
                return feedItem.items ?: listOf(feedItem)
            }
        }
        return listOf(feedItem)
    }

    /**
     * The item's type and cover image are changed before validation, so an item that CoverItemUtil
     * rejects keeps those changes but does not become the cover.
     */
    fun setCoverItem(item: FeedItem) {
        if (!item.isSectionCover) {
            item.type = "sectionCover"
        }
        if (item.coverImage == null) {
            item.coverImage = item.availableImage
        }
        if (CoverItemUtil.isValidCover(item)) {
            sectionCover = item
        }
    }

    internal fun getUser(): UserSession2 = FlipboardManager.instance.user

    /**
     * For groups, the group itself is returned when its id matches; otherwise the search goes
     * depth-first through its children. Other items are checked in order: own id, primary item,
     * the primary's original, direct children, an activity's refersTo, then similar items. Once an
     * item has children, the result of the child search is returned even when it is null, so
     * refersTo and similar items are never reached.
     */
    internal fun findItemRecursive(item: FeedItem, itemId: String): FeedItem? {
        if (item.isGroup) {
            if (item.id == null || item.id != itemId) {
                item.items?.let { children ->
                    for (child in children) {
                        val found = findItemRecursive(child, itemId)
                        if (found != null) {
                            return found
                        }
                    }
                }
                return null
            }
            return item
        }
        if (item.id != null && item.id == itemId) {
            return item
        }
        if (item.primaryItem.id != null && item.primaryItem.id == itemId) {
            return item.primaryItem
        }
        if (item.primaryItem.findOriginal().id != null && item.primaryItem.findOriginal().id == itemId) {
            return item.primaryItem.findOriginal()
        }
        if (!item.items.isNullOrEmpty()) {
            return item.items!!.asSequence().filter(ItemIdMatcher(itemId)).firstOrNull()
        }
        if (item.isActivityItem && item.refersTo != null) {
            return findItemRecursive(item.refersTo!!, itemId)
        }
        return item.similarItems?.asSequence()?.filter(ItemIdPredicate(itemId))?.firstOrNull()
    }

    private fun hasDbId(): Boolean = databaseId != 0

    // Marks the section as single-author when all items share one author, and remembers the first valid cover
    private fun updateSingleAuthor() {
        singleAuthor = true
        var cover: FeedItem? = null
        var username: String? = null
        for (item in sectionItems) {
            // The cover check runs before the continue below, so the first item can still be taken
            // as the cover.
            if (item.isSectionCover && CoverItemUtil.isValidCover(item) && cover == null) {
                cover = item
            }
            val primaryItem = item.primaryItem
            if (username == null && primaryItem.authorUsername != null) {
                username = primaryItem.authorUsername
                continue
            }
            if (primaryItem.authorUsername == null || username != primaryItem.authorUsername) {
                singleAuthor = false
                if (cover != null) break
            }
        }
        if (cover != null) {
            sectionCover = cover
        }
    }

    /**
     * The call runs on the network schedulers. A response that reports success replaces the
     * contributor list and posts SectionCreated, while an unsuccessful one leaves the list as it
     * was.
     */
    fun loadContributors() {
        val request = FlipboardManager.instance.flapClient.getClient().getMagazineContributors(remoteId)
        RxUtil.applyNetworkSchedulers(request).doOnNext { contributorsResponse: ContributorsResponse ->
            if (contributorsResponse.success) {
                this.contributorList = contributorsResponse.contributors
                sectionEventsBus.post(SectionEvent.SectionCreated(this))
            }
        }.subscribe(IgnoringObserver<ContributorsResponse>())
    }

    val serviceName: String
        get() = tocSection.service ?: "flipboard"

    /**
     * Compares the raw remote ids, without the "auth/" normalisation that matchesRemoteId and
     * remoteIdsMatch apply.
     */
    fun isSameSection(s: Section): Boolean = tocSection.remoteid == s.tocSection.remoteid

    fun isCoverStories(): Boolean = isCoverStoriesFeed

    /**
     * Drops the pending flag but still writes the items, without forcing the write.
     */
    fun clearPendingSave() {
        needsSync = false
        SectionCache.saveItemsToDisk(this, false)
    }

    /**
     * Loads cached items first when none are held, then compares only each top-level item's
     * primary item, so children and seen items are not searched.
     */
    fun findItemById(itemId: String): FeedItem? {
        ensureItems()
        return sectionItems.asSequence().map { it.primaryItem }.filter(ItemIdEquals(itemId)).firstOrNull() as FeedItem?
    }

    fun shouldFetchRemote(): Boolean = NglExperiment.isEnabled || isBundle() || isVideoList() || SectionUtils.requiresRemote(this) || findNglConfig() != null

    /**
     * A null id gives null. Held items and then seen items are searched recursively, and
     * ActivityUtil is asked last with this section's remote id.
     */
    fun findItem(itemId: String?): FeedItem? {
        itemId ?: return null
        ensureItems()
        val item = (sectionItems.asSequence() + seenItems.asSequence()).mapNotNull { findItemRecursive(it, itemId) }.firstOrNull()
        return item ?: ActivityUtil.getItem(remoteId, itemId)
    }

    /**
     * With no held groups, the cached sidebar is read and stored on each emission; otherwise the
     * held list is emitted once on the main scheduler.
     */
    fun observeSidebarGroups(): Observable<List<SidebarGroup>> {
        val groups = sidebarGroupList
        return if (groups == null || groups.isEmpty()) {
            SectionCache.observeSidebar(this).map {
                this.sidebarGroupList = it
                it
            }
        } else {
            RxUtil.applyMainScheduler(Observable.just<List<SidebarGroup>>(groups))
        }
    }

    /**
     * Two separate steps. Modified meta posts SectionUpdated, schedules the user's save in the
     * background and clears the flag at once, before that work runs. A pending sync then writes
     * the items, forced unless the caller says otherwise.
     */
    fun saveSection(force: Boolean = true) {
        if (meta.modified) {
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.root) FlipLog.tag else FlipLog.tag + ": " + log.name, "save section $this")
            }
            sectionEventsBus.post(SectionEvent.SectionUpdated(this))
            FlipboardManager.instance.doInBackground {
                getUser().saveSection(this)
            }
            meta.modified = false
        }
        if (needsSync) {
            SectionCache.saveItemsToDisk(this, force)
            needsSync = false
        }
    }

    /**
     * Groups are replaced by their children. An item that is not found gives index -1 + 1 = 0, so
     * the search then covers the whole list. Only items that pass toValidItem(false) count.
     */
    fun findNextItemOfType(item: FeedItem, type: String): FeedItem? {
        val items = sectionItems.flatMap { it.items ?: listOf(it) }
        val index = items.indexOf(item) + 1
        if (index < items.size) {
            return items.subList(index, items.size).firstOrNull { it.isType(type) && it.toValidItem(false) != null }
        }
        return null
    }

    /**
     * The cover stories feed always shows its localised title; other sections use title, then
     * sectionTitle.
     */
    val displayTitle: String? get() {
        if (isCoverStoriesFeed) {
            return FlipboardManager.instance.appContext.getString(StringRes.cover_stories_title)
        }
        return tocSection.title ?: tocSection.sectionTitle
    }

    fun emitChange(sectionChange: SectionChange) {
        sectionChangedSubject.onNext(sectionChange)
    }

    /**
     * Returns null when the item is first in the flattened list or not found, because the index is
     * then 0 or -1.
     */
    fun findPreviousItemOfType(item: FeedItem, type: String): FeedItem? {
        val items = sectionItems.flatMap { it.items ?: listOf(it) }
        val index = items.indexOf(item)
        if (index > 0) {
            return items.subList(0, index).lastOrNull { it.isType(type) && it.toValidItem(false) != null }
        }
        return null
    }

    fun getTocItem(): FeedItem? = currentTocItem

    fun setPinned(pinned: Boolean) {
        this.pinned = pinned
    }

    fun setExtras(extras: Map<String, Any>?) {
        this.extrasMap = extras
    }

    fun isPinned(): Boolean = pinned

    fun getTopicImage(): Image? = meta.topicImage

    fun setBlockingAuthor(isAuthorBlocked: Boolean) {
        tocSection.isBlockingAuthor = isAuthorBlocked
    }

    /** Whether the user blocks this section's author. */
    var isBlocked: Boolean
        get() = tocSection.isBlockingAuthor
        set(value) {
            tocSection.isBlockingAuthor = value
        }

    fun getExtras(): Map<String, Any>? = extrasMap

    /**
     * The override, when set, replaces the TocSection's id only for callers of this method.
     */
    fun getResolvedRemoteId(): String = remoteIdOverride ?: tocSection.remoteid

    /**
     * Despite its name, this sets needsSync, not fetched, to the argument and stamps
     * lastFetchTime; saveSection then writes items when the flag is true.
     */
    fun markFetched(isFetched: Boolean) {
        lastFetchTime = System.currentTimeMillis()
        this.needsSync = isFetched
    }

    /**
     * The likes feed is never followable, whatever the followable field holds.
     */
    fun isFollowable(): Boolean = followable && remoteId != "auth/flipboard/curator%2Flikes"

    fun isFoldable(): Boolean = foldable

    /**
     * The display name is used unless it is null or empty; otherwise the username is used.
     */
    val authorName: String?
        get() = if (!TextUtils.isEmpty(meta.authorDisplayName)) meta.authorDisplayName else meta.authorUsername

    val authorDisplayName: String? get() = authorName

    val feedSection: TocSection get() = tocSection

    val info: TocSection get() = tocSection

    val sectionInfo: TocSection get() = tocSection

    val hasSubsections: Boolean get() = tocSection.subsections.isNotEmpty()

    /** A board with no root topic gets all its content from its topics, so it needs at least one. */
    val requiresSubsections: Boolean get() = isEmptyBoard()

    /** Whether the topic picker should select the server's suggested topics; true until that has been done once. */
    var shouldPreselectTopics: Boolean = true

    /** The user id of the section's owner (for profiles and magazines). */
    val myUserId: String? get() = tocSection.userid

    /** The item standing for the section itself: its cover item. */
    val sectionItem: FeedItem? get() = sectionCover

    /** The image of the section's cover item, if it has one. */
    val coverImage: Image? get() = sectionCover?.coverImage

    fun setTocPinned(isTocPinned: Boolean) {
        this.tocPinned = isTocPinned
    }

    val userId: String? get() = tocSection.userid

    fun hasItems(): Boolean = sectionItems.isNotEmpty()

    fun setHasFetched(hasFetched: Boolean) {
        fetched = hasFetched
    }

    /**
     * A stored boardId wins; otherwise the board prefix is removed from the remote id and the rest
     * goes through WebUtils.extractHost.
     */
    val boardId: String? get() {
        return tocSection.boardId ?: WebUtils.extractHost(tocSection.remoteid.removePrefix("auth/flipboard/board%2F"))
    }

    /**
     * Only top-level items are checked; a cover inside a group is not counted.
     */
    fun hasSectionCover(): Boolean = sectionItems.asSequence().filter { it.isSectionCover }.any()

    /**
     * True only before a fetch and while not pinned.
     */
    fun isRefreshable(): Boolean = !fetched && !pinned

    fun hasStyle(style: String): Boolean = style == styleForC

    fun setFromCache(fromCache: Boolean) {
        this.fromCache = fromCache
    }

    /**
     * The cover stories feed follows the remote config or the experiment, while topic feeds and
     * boards need a user who is not anonymous.
     */
    val isPersonalizeForYou: Boolean
        get() = if (isCoverStoriesFeed) {
            RemoteConfig.getConfig().enablePersonalizeForYou || ForYouExperiment.isEnabled()
        } else {
            (isTopicFeed || isBoard()) && !FlipboardManager.instance.user.isAnonymous
        }

    fun wasFetched(): Boolean = isFetched()

    fun setDbId(id: Int) {
        databaseId = id
    }

    val contentService2: String? get() = meta.contentService ?: serviceName

    /**
     * Observers hear IN_PROGRESS only when the state flips; calling setLoading(true) twice gives
     * one notice.
     */
    fun setLoading(loading: Boolean) {
        if (refreshing.getAndSet(loading) != loading) {
            notifyObservers(SectionMessage.IN_PROGRESS, loading)
        }
    }

    fun getContributors(): MutableList<Commentary>? = contributorList

    fun getCommentaries(): MutableList<Commentary>? = contributorList

    val isSpecialFeed: Boolean get() = isCoverStoriesFeed || isBoard() || isTopicFeed

    fun setContributorsVisible(visible: Boolean) {
        contributorsVisible = visible
    }

    fun hasFetched(): Boolean = fetched

    fun isOwner(user: UserSession2): Boolean = isOwnedBy(user.uid)

    fun isUserOwner(user: UserSession2): Boolean = isOwner(user)

    /** Appends the given items to this section's items, skipping those it already holds. */
    fun mergeItems(items: List<FeedItem>) {
        val newItems = items.filter { findItem(it.id) == null }
        if (newItems.isNotEmpty()) {
            for (item in newItems) {
                ActivityUtil.onItemAdded(this, item)
            }
            sectionItems = sectionItems + newItems
        }
    }

    /**
     * The order matters: old items go to the seen items first so findItem can still reach them,
     * then each new item is reported to ActivityUtil before the list is swapped, the author and
     * cover are recomputed and the pending items are cleared.
     */
    fun replaceItems(newItems: List<FeedItem>) {
        addSeenItems(sectionItems)
        for (item in newItems) {
            ActivityUtil.onItemAdded(this, item)
        }
        sectionItems = newItems
        updateSingleAuthor()
        pendingItemList.clear()
    }

    /**
     * Emits Beginning, Processed, one Item per held or cached item and then End, all with
     * isLoadMore false. When items are mapped, a missing toc item is chosen and a refresh may be
     * requested as a side effect.
     */
    fun observeItems(): Observable<ItemEvent> {
        return Observable.concat<ItemEvent>(listOf(
                Observable.just<ItemEvent>(ItemEvent.Beginning(false)),
                Observable.just<ItemEvent>(ItemEvent.Processed(false)),
                getItemsObservable().map { itemsToEmit ->
                    if (currentTocItem == null && sectionItems.isNotEmpty()) {
                        ensureTocItem()
                    }
                    // A refresh is allowed only for sections that are not built in memory and not
                    // marked by setDirty, and only while the network is connected.
                    val canRefresh = !dirty && !inUserSections && FlipboardManager.instance.networkManager.isConnected()
                    // Example: with no items, or with no toc item chosen, a connected section that
                    // is not dirty asks SectionFetcher to refresh, yet End still follows the zero
                    // Item events.
                    val needsRefresh = itemsToEmit.isEmpty() || isTocMatched()
                    if (canRefresh && needsRefresh) {
                        println("Refreshing feed (${itemsToEmit.isEmpty()}, ${isTocMatched()})")
                        SectionFetcher.refreshSection(this, true, shouldFetchRemote())
                    }
                    itemsToEmit.map { ItemEvent.Item(false, it) }
                }.flatMapIterable(Identity<List<ItemEvent.Item>>()),
                Observable.just<ItemEvent>(ItemEvent.End(false))))
    }

    /**
     * Null and "0" never count as an owner, so an unknown user id owns nothing.
     */
    fun isOwnedBy(userId: String?): Boolean = userId != null && userId != "0" && userId == tocSection.userid

    fun setLastUpdateTime(value: Long) {
        meta.lastUpdateTime = value
    }

    /**
     * A board counts as empty when its meta root topic equals the ROOT_TOPIC_NONE constant.
     */
    fun isEmptyBoard(): Boolean = tocSection.feedType == "board" && meta.rootTopic == Meta.ROOT_TOPIC_NONE

    fun setUpdated(updated: Boolean) {
        this.updated = updated
    }

    /**
     * Only profiles can be blocked authors, even if the flag is set on another kind of section.
     */
    fun isBlockedAuthor(): Boolean = isProfile && tocSection.isBlockingAuthor

    fun setStyle(s: String?) {
        styleForC = s
    }

    val feedType: String? get() = tocSection.feedType

    fun isBoard(): Boolean = tocSection.feedType == "board"

    val dbId: Int get() = databaseId

    fun isBundle(): Boolean = tocSection.feedType == "bundle"

    val imageUrl: String? get() = tocSection.imageUrl

    /**
     * Always false for the cover stories feed; otherwise true when RemoteItemChecker matches any
     * top-level item against this remote id.
     */
    fun containsRemoteItem(): Boolean {
        if (!isCoverStoriesFeed) {
            if (sectionItems.any { RemoteItemChecker.matches(it, remoteId) }) {
                return true
            }
        }
        return false
    }

    fun isRefreshing(): Boolean = refreshing.get()

    fun isCommunity(): Boolean = tocSection.feedType == "community"

    fun isContributorsVisible(): Boolean = contributorsVisible

    val isCoverStoriesFeed: Boolean get() = "auth/flipboard/coverstories" == tocSection.remoteid

    override fun getRowId(): Int = databaseId

    /**
     * Null and "0" user ids never own a profile.
     */
    fun isOwnProfile(): Boolean {
        if (isProfile) {
            val uid = FlipboardManager.instance.user.uid
            if (uid != null && uid != "0") {
                return uid == tocSection.userid
            }
        }
        return false
    }

    fun setRemoteIdOverride(remoteIdOverride: String?) {
        this.remoteIdOverride = remoteIdOverride
    }

    fun getItems(): List<FeedItem> = sectionItems

    /**
     * The JVM name avoids a clash with getItems(), which returns the same list.
     */
    @get:JvmName("itemsList")
    val items: List<FeedItem> get() = sectionItems

    /**
     * The JVM name avoids a clash with getContributors().
     */
    @get:JvmName("contributorsList")
    val contributors: MutableList<Commentary>? get() = contributorList

    /**
     * The JVM name avoids a clash with getCoverItem().
     */
    @get:JvmName("coverItemValue")
    val coverItem: FeedItem? get() = sectionCover

    /** Whether a load of this section is under way. */
    val isLoading: Boolean get() = refreshing.get()

    /**
     * The JVM name avoids a clash with getLoadEvents(); both return loadEventsSubject.
     */
    @get:JvmName("loadEventsBus")
    val loadEvents: EventBus<ItemEvent> get() = loadEventsSubject

    fun getLoadEvents(): EventBus<ItemEvent> = loadEventsSubject

    val itemEventBus: EventBus<ItemEvent> get() = loadEventsSubject

    /** The events replaying the items the section already holds. */
    val existingItems: Observable<ItemEvent> get() = observeItems()

    /** Whether the items already held are recent enough to show without fetching. */
    fun shouldUseCachedItems(): Boolean = hasItems() && !isStale()

    /** Whether the section was fetched and the server has no further page. */
    fun isEndOfFeed(): Boolean = fetched && !hasMorePages()

    val isEOF: Boolean get() = isEndOfFeed()

    /**
     * Paging is refused while a load is running, even when a next page key exists.
     */
    fun canFetchMore(): Boolean = !isRefreshing() && hasMorePages()

    fun hasLoadedItems(): Boolean = fetched && hasItems()

    fun isUpToDate(): Boolean = fetched && !isStale()

    fun isFollowed(): Boolean = isFollowing()

    fun isItemFiltered(item: FeedItem): Boolean = isItemHidden(item)

    fun isEmpty(item: FeedItem): Boolean = isItemHidden(item)

    val isFromDisk: Boolean get() = fromCache

    /**
     * Items that isItemHidden rejects and cover items are ignored, so a section holding only a
     * cover gives false.
     */
    fun hasVisibleNonCoverItems(): Boolean = sectionItems.any { !it.isSectionCover && !isItemHidden(it) }

    /** Whether the user may mute sources and authors from this section. */
    val isMutable: Boolean get() = isSpecialFeed

    /**
     * Checks whether the user's current section list contains this object.
     */
    val inUserToc: Boolean get() = FlipboardManager.instance.user.sections.contains(this)

    /** Whether [user] may flip items into this section: the owner or a contributor. */
    fun canEdit(user: UserSession2): Boolean = isOwner(user) || user.isContributorSection(this)

    fun isEditable(): Boolean = canEdit(FlipboardManager.instance.user)

    fun saveToDisk() = SectionCache.saveItemsToDisk(this, true)

    fun isFetched(): Boolean = fetched

    /**
     * An empty group keeps the group itself, because firstOrNull then gives null.
     */
    fun setTocItem(tocItem: FeedItem?) {
        currentTocItem = tocItem
        if (tocItem != null && tocItem.isGroup) {
            tocItem.items?.firstOrNull()?.let { currentTocItem = it }
        }
    }

    /**
     * Held items are emitted once; otherwise every cache emission replaces the items and clears
     * fetched, marking them as not freshly fetched.
     */
    fun getItemsObservable(): Observable<List<FeedItem>> {
        return if (sectionItems.isNotEmpty()) {
            Observable.just(sectionItems)
        } else {
            SectionCache.observeItems(this).doOnNext {
                replaceItems(it)
                fetched = false
            }
        }
    }

    /**
     * Both edition forms are matched anywhere within the remote id.
     */
    val isEditionFeed: Boolean
        get() = remoteId.contains("flipboard/edition") || remoteId.contains("flipboard/currentedition")

    fun setFoldable(foldable: Boolean) {
        this.foldable = foldable
    }

    /** Whether [item] is left out of this section for the user (hidden or muted). */
    fun isItemHidden(item: FeedItem): Boolean {
        return getUser().shouldHideItem(item, isSpecialFeed)
    }

    /**
     * A missing update time counts as 0, so a section that was never updated is always stale.
     */
    val lastUpdateTime2: Long get() = meta.lastUpdateTime ?: 0L

    /**
     * The threshold is 15 * 60 * 1000 = 900000 ms; a section updated 16 minutes ago is stale, and
     * one updated 10 minutes ago is not.
     */
    fun isStale(): Boolean = System.currentTimeMillis() - lastUpdateTime2 > 15 * 60 * 1000L

    val isFlipboardProfile: Boolean get() = isProfile && "flipboard" == serviceName

    /**
     * Only profiles of the app's own service qualify: either the privateProfile style is set, or a
     * sidebar render hint marks a page-box profile while the current user is not the owner.
     */
    fun hasPrivateProfile(): Boolean {
        if (isFlipboardProfile) {
            if (hasStyle("privateProfile")) {
                return true
            }
            val groups = sidebarGroupList
            return (groups ?: emptyList()).asSequence().flatMap { (it.renderHints ?: emptyList()).asSequence() }.filter { hints ->
                hints.style == "profile" && hints.type == "pageboxProfile" && !isOwner(FlipboardManager.instance.user)
            }.any()
        }
        return false
    }

    fun getSidebarGroups(): List<SidebarGroup>? = sidebarGroupList

    /**
     * Having a database row counts as following, as does the TocSection's following-author flag.
     */
    fun isFollowing(): Boolean = hasDbId() || tocSection.isFollowingAuthor

    /**
     * Needs a typed, non-cover, non-sidebar item with an id. Hidden items are rejected, and a
     * group succeeds through its first child that is picked. An item with a cover image, an
     * available image or an image URL becomes the toc item, and observers hear NEW_TOC_ITEM unless
     * it was already the toc item. All other cases return false.
     */
    fun pickTocItem(item: FeedItem?): Boolean {
        if (item?.type != null && !item.isSectionCover && !item.isSidebar && item.id != null) {
            if (isItemHidden(item)) {
                if (log.isEnabled) {
                    Log.d(if (log === FlipLog.root) FlipLog.tag else FlipLog.tag + ": " + log.name, "not picking item as toc item, is muted: $item")
                }
            } else if (item.isGroup) {
                val picked = item.items?.firstOrNull { pickTocItem(it) }
                if (picked != null) {
                    return true
                }
            } else if ((item.coverImage ?: item.availableImage) != null || item.imageUrl != null) {
                val old = currentTocItem
                setTocItem(item)
                if (old != null && old == item) {
                    return true
                }
                if (log.isEnabled) {
                    Log.d(if (log === FlipLog.root) FlipLog.tag else FlipLog.tag + ": " + log.name, "NEW TOC ITEM for ${remoteId}: old=%${old?.id} new=${item.id}")
                }
                notifyObservers(SectionMessage.NEW_TOC_ITEM, currentTocItem)
                return true
            }
        } else {
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.root) FlipLog.tag else FlipLog.tag + ": " + log.name, "item is not valid for picking as tocItem: $item")
            }
        }
        return false
    }

    fun isFromCache(): Boolean = fromCache

    fun getMetric(type: String): Observable<Optional<Metric>> = observeMetric(type)

    /**
     * Runs on the computation scheduler and returns the first metric of the given type across all
     * groups; an empty Optional means no group has it.
     */
    fun observeMetric(type: String): Observable<Optional<Metric>> {
        return RxUtil.applyComputationScheduler(observeSidebarGroups()).map { groups ->
            val matchingMetric = groups.filter { it.metrics != null }.flatMap { it.metrics }.firstOrNull { it?.type == type }
            Optional(matchingMetric)
        }
    }

    val isDynamicTodayFeed: Boolean get() = meta.dynamicFeed && tocSection.isTodayFeed

    fun isLikesFeed(): Boolean = remoteId.contains("flipboard/curator%2Flikes")

    /** Every item pages on from its own id, so the feed's end is its last item saying that it never loads more. */
    fun hasMorePages(): Boolean = getNextPageKey() != null && sectionItems.lastOrNull()?.neverLoadMore != true

    fun getNextPageKey(): String? {
        // Scans from the last item backwards. Example: keys [a, null, b, null] give b; no keys
        // give null, which ends paging.
        return sectionItems.reversed().mapNotNull { it.nextPageKey }.firstOrNull()
    }

    /**
     * Reads inUserSections, not dirty; isDirty and setDirty together track membership in the
     * user's sections.
     */
    fun isDirty(): Boolean = inUserSections

    fun isLocalOnly(): Boolean = dirty

    fun setDirty(dirty: Boolean) {
        this.inUserSections = dirty
    }

    /**
     * With the feature flag off, the list is empty, so the result is null and shouldFetchRemote
     * cannot be true on this check alone.
     */
    fun findNglConfig(): NglFeedConfig? {
        return (if (!FeatureFlags.isNglFeedEnabled) emptyList() else RemoteConfig.getConfig().NGLFeedConfigs)
                .firstOrNull { it.remoteIds.contains(remoteId) }
    }

    fun isMagazine(): Boolean = tocSection.feedType == "magazine"

    /** Whether this is a content guide section (a curated list of sections). */
    fun isGuideSection(): Boolean = tocSection.feedType == "guide"

    val noItemsText2: String? get() = meta.noItemsText

    fun isPrivate(): Boolean = tocSection._private

    val title: String? get() = tocSection.title

    fun getService(): String? = tocSection.service

    val partnerId2: String? get() = meta.partnerId

    val isProfile: Boolean get() = tocSection.feedType == "profile"

    /**
     * Meta defaults visibility to "public", so a magazine whose meta never set it counts as
     * public.
     */
    fun isPublicMagazine(): Boolean = isMagazine() && meta.magazineVisibility == "public"

    /**
     * Positions are taken in the list where groups are expanded, except disco modules and
     * carousels. An item inside a kept group gives that group's position. Example: [A, carousel(X,
     * Y), B] gives 1 for X and 2 for B; an item that is nowhere gives -1.
     */
    fun indexOfItem(feedItem: FeedItem): Int {
        val items = sectionItems.flatMap { flattenGroup(it) }
        val index = items.indexOf(feedItem)
        if (index >= 0) {
            return index
        }
        var groupIndex = 0
        for (item in items) {
            val children = item.items
            if (children != null && children.contains(feedItem)) {
                return groupIndex
            }
            groupIndex++
        }
        return -1
    }

    /**
     * A null link, or one with no remote id, never matches.
     */
    fun matchesLink(link: FeedSectionLink?): Boolean {
        val remoteid = link?.remoteid
        if (remoteid != null) {
            if (matchesRemoteId(remoteid)) {
                return true
            }
        }
        return false
    }

    // Ad items are left out of the seen items
    @Synchronized
    fun addSeenItems(addItems: List<FeedItem>) {
        if (addItems.isNotEmpty()) {
            seenItems = seenItems + addItems.filter { it.adHolder?.ad == null }
        }
    }

    /**
     * The section's own override wins; otherwise the user's stored state is read through a chain
     * of nullable values.
     */
    val prominenceOverrideType: String? get() {
        return tocSection.prominenceOverrideType ?: FlipboardManager.instance.user.userState?.state?.data?.prominenceOverrideType
    }

    /**
     * An exact match wins. Otherwise only an id without "auth/" is retried with the prefix, so
     * "a/b" matches a section "auth/a/b", but "auth/a/b" never matches a section "a/b".
     */
    fun matchesRemoteId(otherRemoteId: String): Boolean {
        val r = otherRemoteId == tocSection.remoteid
        return if (r || otherRemoteId.startsWith("auth/")) {
            r
        } else "auth/$otherRemoteId" == tocSection.remoteid
    }

    /**
     * False when there are no non-cover items, so an empty section is not reported as muted.
     */
    fun allItemsMuted(): Boolean {
        val nonCoverItems = sectionItems.filter { !it.isSectionCover }
        return nonCoverItems.isNotEmpty() && nonCoverItems.all { isItemHidden(it) }
    }

    fun isSingleAuthor(): Boolean = singleAuthor

    /** Whether this section only wraps a single item opened on its own. */
    fun isStandaloneItem(): Boolean = standaloneItem

    fun isSingleItem(): Boolean = standaloneItem

    /** Whether this section is laid out one item per page. */
    fun usesSingleItemPages(): Boolean = standaloneItem

    /** Whether the first page leaves room for the large profile/community header. */
    fun hasLargeHeader(): Boolean = isProfile || isCommunity()

    /** Whether the first page leaves room for the small board/topic header. */
    fun hasSmallHeader(): Boolean = !hasLargeHeader() && (isBoard() || isTopicFeed)

    /** Whether the end of this feed offers reloading it from the top instead of loading more. */
    fun isTapToReload(): Boolean = isCoverStoriesFeed || tocSection.isTodayFeed

    /** Whether this section sits in the user's list without being shown as a tile (the cover stories feed). */
    fun isHidden(): Boolean = isCoverStoriesFeed

    /** Loads the cached items so saved pages can be restored against them. */
    fun prepareForRestore() {
        if (!hasItems()) {
            replaceItems(SectionCache.loadItems(this))
        }
    }

    /**
     * The JVM name avoids a clash with the isTopic() function.
     */
    @get:JvmName("isTopicSection")
    val isTopic: Boolean get() = isTopicFeed

    fun isTopic(): Boolean = isTopicFeed

    fun getTableOfContentsSection(): TocSection = tocSection

    val isDynamicWithToday: Boolean get() = meta.dynamicFeed && (tocSection.isTodayFeed || isEditionFeed)

    /**
     * Evaluated as (magazine and (owner or the user has this magazine)) or (community and member).
     */
    fun canContribute(user: UserSession2): Boolean {
        return isMagazine() && (isOwner(user) || user.getMagazine(remoteId) != null) || isCommunity() && meta.isMember
    }

    val isTopicFeed: Boolean get() = tocSection.feedType == "topic"

    override fun toString(): String {
        return "Section[id=$databaseId, pos=$position: service=$serviceName, sectionId=${remoteId}, remoteId=${remoteId}" +
                ", title=${displayTitle}, nitems=${sectionItems.size}, meta=$meta, observers=$observers]"
    }

    /**
     * Every check must pass: not built in memory, followable, allowed by meta, not owned or
     * contributed to by the user, not a private or blocked profile, not a board and not the cover
     * stories feed.
     */
    fun canFollow(user: UserSession2): Boolean {
        val isPrivateProfile = hasStyle("privateProfile")
        val isContributor = isMagazine() && user.getMagazine(remoteId) != null
        return !dirty && isFollowable() && meta.canAddToFlipboard && !isOwner(user) && !isContributor && !isPrivateProfile &&
                !isBlockedAuthor() && !isBoard() && !isCoverStoriesFeed
    }

    /**
     * Matched either by the videos list prefix or by the video icon flag in meta.
     */
    fun isVideoList(): Boolean = remoteId.startsWith("flipboard/list%2Fvideos%2F") || meta.videoIcon

    fun clearRemoteIdOverride() {
        remoteIdOverride = null
    }

    val pendingItems: MutableList<FeedItem> get() = pendingItemList

    /**
     * Stops at the first item that pickTocItem accepts, which also notifies observers. When none
     * is accepted, the toc item is cleared and NEW_TOC_ITEM is sent with null.
     */
    fun ensureTocItem() {
        if (!sectionItems.any { pickTocItem(it) }) {
            setTocItem(null)
            notifyObservers(SectionMessage.NEW_TOC_ITEM, null)
        }
    }

    val remoteId: String get() = tocSection.remoteid

    val sectionId: String get() = remoteId

    /**
     * A "sidebar" item replaces the groups and the profile and magazine links, then saves. A
     * "group" item updates its group, or waits in the queue when none matches. "EOS" replays the
     * queue, notifies observers and writes the sidebar to disk, so groups that arrive before their
     * sidebar are applied at the end. Other types are ignored.
     */
    fun handleSidebarItem(item: FeedItem) {
        if (item.sidebarType == "sidebar") {
            sidebarGroupList = item.groups?.let { ArrayList(it) } ?: emptyList()
            meta.profileSectionLink = item.profileSectionLink
            meta.magazineTarget = item.magazineTarget
            saveSection()
        } else if (item.sidebarType == "group") {
            if (updateSidebarGroup(item) == null) {
                pendingSidebarItems.add(item)
            }
        } else if (item.sidebarType == "EOS") {
            for (groupItem in pendingSidebarItems) {
                updateSidebarGroup(groupItem)
            }
            pendingSidebarItems.clear()
            notifyObservers(SectionMessage.NEW_SIDEBAR_DATA, null)
            SectionCache.saveSidebarToDisk(this)
        }
    }

    /**
     * True when pinned or when no toc item has been chosen; observeItems uses this as a sign that
     * the section needs a refresh.
     */
    fun isTocMatched(): Boolean = tocPinned || currentTocItem == null

    /**
     * Only an existing cover takes the item as its main item. markFetched(true) runs before
     * saveSection, so the items are written; observers then hear NEW_TOC_ITEM and END_UPDATE.
     */
    fun setAsSectionCover(item: FeedItem) {
        val cover = sectionCover
        if (cover != null) {
            cover.mainItem = item
            cover.coverImage = item.coverImage
            setCoverItem(cover)
        }
        markFetched(true)
        saveSection()
        ensureTocItem()
        notifyObservers(SectionMessage.NEW_TOC_ITEM, null)
        notifyObservers(SectionMessage.END_UPDATE, true)
    }

    /**
     * The cache is read only when no items are held; an empty cache leaves the list empty, so the
     * next call reads it again.
     */
    fun ensureItems(): List<FeedItem> {
        if (sectionItems.isEmpty()) {
            replaceItems(SectionCache.loadItems(this))
            if (currentTocItem == null) {
                ensureTocItem()
            }
        }
        return sectionItems
    }

    fun observeChanges(): Observable<SectionChange> {
        return sectionChangedSubject.hide()
    }

    /**
     * meta.magazineTarget must be set, or the !! throws before any request is sent.
     */
    fun removeContributor(contributorToRemove: Commentary, resultObserver: FlapClient.FlapCallback<in Map<String, Any>>) {
        removeMagazineContributor(meta.magazineTarget!!, contributorToRemove, resultObserver)
    }

    /**
     * Does nothing while a load is running. Otherwise the old items move to the seen items, the
     * covers and sidebar are cleared, observers hear a null toc item and the cached section is
     * cleared.
     */
    fun reset() {
        if (!isRefreshing()) {
            replaceItems(emptyList())
            sectionCover = null
            pendingCover = null
            sidebarGroupList = ArrayList(4)
            ensureTocItem()
            SectionCache.clearSection(this)
        }
    }

    fun getCoverItem(): FeedItem? = sectionCover

    /**
     * On success, the contributor is removed from the held list before the caller hears of it and
     * before CONTRIBUTORS_CHANGED goes out; errors only reach the caller's callback.
     */
    fun removeMagazineContributor(magazineTarget: String, contributorToRemove: Commentary, resultObserver: FlapClient.FlapCallback<in Map<String, Any>>?) {
        val observer = object : FlapClient.FlapCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                this@Section.getContributors()?.remove(contributorToRemove)
                resultObserver?.onSuccess(result)
                this@Section.notifyObservers(SectionMessage.CONTRIBUTORS_CHANGED, null)
            }

            override fun onError(msg: String) {
                resultObserver?.onError(msg)
            }
        }
        FlipboardManager.instance.sectionLinks.removeContributor(magazineTarget, contributorToRemove.userid, observer)
    }

    fun save() {
        saveSection()
    }

    override fun getTableName(): String = "sections"

    sealed class SectionEvent(val section: Section) {
        class SectionCreated(section: Section) : SectionEvent(section)
        class SectionUpdated(section: Section) : SectionEvent(section)
        class SectionDeleted(section: Section) : SectionEvent(section)
    }

    /**
     * isLoadMore separates paging loads from first loads; observeItems emits every event with
     * false, and Notice is always false.
     */
    sealed class ItemEvent(val isLoadMore: Boolean) {
        class Refresh(isLoadMore: Boolean) : ItemEvent(isLoadMore)
        class Beginning(isLoadMore: Boolean) : ItemEvent(isLoadMore)
        class Processed(isLoadMore: Boolean) : ItemEvent(isLoadMore)
        class Item(isLoadMore: Boolean, val item: FeedItem) : ItemEvent(isLoadMore)
        class End(isLoadMore: Boolean) : ItemEvent(isLoadMore)
        class Failure(isLoadMore: Boolean, val exception: Throwable?) : ItemEvent(isLoadMore)
        class Notice(val message: String?) : ItemEvent(false)
    }

    sealed class SectionChange {
        class InviteAdded(val invite: Invite) : SectionChange()
    }

    // Every setter only marks the meta as modified when the value actually changes
    class Meta : BaseFavorites() {
        var adHints: AdHints? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var authorDescription: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var authorDisplayName: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorUsername: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var briefingCategoryId: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var briefingSectionImageUrl: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var campaignTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var contentService: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var dynamicFeed: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var joinTarget: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Zero is ignored as well, so this time cannot be reset to its default.
         */
        var lastShownFollowDiscoveryTimeMillis: Long = 0
            set(value) {
                if (value != 0L && field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Accepts null, which lastUpdateTime2 reads as 0 and isStale then treats as stale.
         */
        var lastUpdateTime: Long? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineContributorsCanInviteOthers: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastHeadAvatarLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoDark: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * Transient, so serializers that honour the modifier leave it out; saveSection clears it
         * after handing the section to the user for saving.
         */
        @Transient
        var modified: Boolean = false
        var noItemsText: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var numbered: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var partnerId: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var profileSectionLink: FeedSectionLink? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var reason: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var reasonSimple: Note? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * isEmptyBoard compares this with ROOT_TOPIC_NONE.
         */
        var rootTopic: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var sourceURL: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var sponsoredAuthor: Author? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var topicImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var verifiedType: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var videoIcon: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * canFollow needs this to be true; it defaults to true.
         */
        var canAddToFlipboard: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var canShare: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineVisibility: String = "public"
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        /**
         * canContribute reads this for communities; it defaults to true.
         */
        var isMember: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        companion object {
            const val ROOT_TOPIC_NONE = "no_root_topic-bag_board"
        }
    }
}
