/*
 * Turns a section's feed items into an ordered list of pages (Groups) and inserts native and
 * full-page ads among them. Item events from the section's event bus, optionally preceded by
 * cached items, pass through processEvents into ungroupedItems, and paginate moves them into pages
 * with SectionGroupBuilder. Every assignment to pages rebuilds itemsInGroups, clamps currentPage,
 * notifies listeners on the main thread and may start ad requests. Ads arrive from adManager
 * through onAdReceived and go either to tryPlaceAd (native, kept in currentAd) or placeFullPageAd.
 * Call initialize first, give a size through setCarouselSize (paginate builds nothing at zero
 * size) and call destroy at the end; most state changes hold the instance lock.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import android.util.Log
import androidx.collection.ArrayMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.android.util.ioToMain
import app.android.util.observeOnMain
import app.android.util.postOnMainThread
import app.android.util.subscribeOnBackground
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipManager
import flipboard.gui.CustomToast
import flipboard.gui.board.brandSafetyInsertionRange
import flipboard.gui.board.brandSafetyLookahead
import flipboard.gui.board.isBrandSafetyAd
import flipboard.gui.board.isBrandSafetyEnabled
import flipboard.gui.board.releaseAdWebView
import flipboard.gui.section.item.MraidItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.toValidItem
import flipboard.service.AdContentTracker
import flipboard.service.AdManager
import flipboard.service.FeedItemCache
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoadTracker
import flipboard.toolbox.usage.UsageEvent
import observers.SimpleObserver
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicReference
import app.usage.UsageEvents
import kotlin.reflect.KProperty
import app.ads2.BrandSafetyChecker
import app.ads2.CrashReporter
import app.ads2.FlipLog
import app.ads2.HappyUserTracker
import app.ads2.bindTo
import app.ads2.withoutItemsIn
import app.di.ConsentManager
import app.di.GdprManager
import app.di.ConsentManager as CcpaConsent
import app.res3.DimenRes
import app.res3.StringRes
import json.JsonUtil

/**
 * Splits a section's feed items into pages ([Group]s) and places ads between them.
 */
class SectionPaginator(
    val section: Section,
    val notifyChanged: (List<Group>) -> Unit,
    private val suppressCover: Boolean,
    val getActivity: () -> FlipboardActivity?,
    private val inHomeCarousel: Boolean,
    val usageTracker: SectionViewTracker,
    private val originalNavFrom: String,
    private val openSocialCard: Boolean) {

    /**
     * Width available for laying out pages
     */
    private var width = 0

    /**
     * Height available for laying out pages
     */
    private var height = 0

    /**
     * Native ad that is waiting to be placed
     */
    internal var currentAd: AdManager.AdHolder? = null

    /**
     * Current position pointer.
     */
    private var currentPage = 0

    /**
     * Subscription to the section's item events made in initialize; destroy disposes it and sets
     * it to null.
     */
    private var disposable: Disposable? = null

    /**
     * Consent event subscriptions from initialize; destroy disposes them and sets the list to
     * null, so any later add through ?. is skipped.
     */
    private var disposables: MutableList<Disposable>? = ArrayList()

    /**
     * Disposed and cleared in destroy.
     */
    private var pendingDisposable: Disposable? = null

    /**
     * Makes sure a preselected first item is opened at most once, even when several End events
     * arrive.
     */
    private var preselectedItemOpened = false

    /**
     * Makes onPageLanded submit the end_of_feed usage event at most once for this paginator.
     */
    private var endOfFeedReported = false

    /**
     * Set while a refresh is running, the old pages stay until new ones are built
     */
    private var replacingPages = false

    /**
     * These two instances are the only cover and end pages. The code finds them with contains and
     * removes them with minus, so the same objects must be the ones added to pages.
     */
    private val coverGroup = SectionGroupBuilder.createCoverGroup()
    private val endGroup = SectionGroupBuilder.createEndGroup()

    /**
     * Built with a reference back to this paginator; it is reset when a new non-load-more fetch
     * begins.
     */
    val sectionViewTracker = SectionViewTracker(section, CreatePageAfterGroupReference(this))

    /** Times the section's active periods and counts its taps. */
    val ticker: SectionViewTracker get() = sectionViewTracker

    /**
     * Starts as "network"; only code in this package can assign it.
     */
    var source = "network"
        internal set

    /**
     * Backed by FlagDelegate, so setting it to true calls requestAdsIfReady. While it is false,
     * paginate also stops early once regular pages exist and the section has more pages.
     */
    var entered by FlagDelegate(false)

    /**
     * True until requestAdsIfReady resets adManager. Setting it back to true (new fetch, restore,
     * End without Beginning) asks for ads again.
     */
    private var adsNeedInit by FlagDelegate(true)

    /**
     * Items that are not placed in a page yet
     */
    private var ungroupedItems: List<FeedItem> = emptyList()
        /**
         * Drops duplicates by equality and reports how many there were. Outside a refresh it also
         * drops non-ad items that already sit in a page. Example: assigning [A, B, A] while B is
         * in a page reports one duplicate, then reports B as already grouped, and stores [A].
         */
        @Synchronized set(value) {
            val distinctItems = value.distinct()
            val duplicateCount = value.size - distinctItems.size
            if (duplicateCount > 0) {
                CrashReporter.report(IllegalStateException("Duplicate ungrouped items in paginator"),
                        "There were $duplicateCount duplicate items. Section is ${section.sectionId}")
            }
            if (!replacingPages) {
                // The key is true only for non-ad items already in a page, so items carrying a
                // flintAd always stay in the ungrouped list, even if a page already holds them.
                val split = distinctItems.groupByTo(ArrayMap()) { it.flintAd == null && itemsInGroups.contains(it) }
                val notGrouped = split[false] ?: emptyList<FeedItem>()
                val alreadyGrouped = split[true] ?: emptyList<FeedItem>()
                if (alreadyGrouped.isNotEmpty()) {
                    for (item in alreadyGrouped) {
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: " + JsonUtil.toJson(item))
                        val flintAd = item.flintAd ?: continue
                        crashlytics.log("Ad for dupe: $flintAd")
                    }
                    CrashReporter.report(IllegalStateException("Ungrouped items in paginator that were already grouped"),
                            "There were ${alreadyGrouped.size} duplicate items. Section is ${section.sectionId}")
                }
                field = notGrouped
                return
            }
            // During a refresh itemsInGroups still describes the old pages, so the check is
            // skipped and every distinct item is kept.
            field = distinctItems
        }

    /**
     * Items that are already placed in a page
     */
    private var itemsInGroups: Set<FeedItem> = emptySet()

    var pages: List<Group> = emptyList()
        /**
         * Every assignment, including one that removes or adds a single page, rebuilds
         * itemsInGroups, notifies the listener and runs requestAdsIfReady.
         */
        @Synchronized set(value) {
            val items = ArrayList<FeedItem>()
            for (group in value) {
                items.addAll(group.items)
            }
            // Kept in step with pages so that the ungroupedItems setter and Item events can test
            // membership without walking every group.
            itemsInGroups = items.toSet()
            field = value
            // Clamps the current position to the new list. Example: currentPage 7 with a new list
            // of 5 pages becomes 4; an empty list gives -1, which is raised to 0.
            currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
            // The posted block reads the backing field when it runs on the main thread, so the
            // listener gets the newest list even if pages changed again in between.
            FlipboardManager.instance.runOnMain {
                notifyChanged(field)
            }
            requestAdsIfReady()
        }

    /**
     * The size lambda reads width and height each time it is called, so the ad manager sees later
     * setCarouselSize values. Each received ad is passed to onAdReceived.
     */
    val adManager: AdManager = AdManager.createForSection(section.sectionId, { Point(width, height) }) { adHolder ->
        onAdReceived(adHolder)
    }

    companion object {
        val paginatorLog: FlipLog = FlipLog.getInstance("paginator")

        /**
         * Filter for favorite cover candidates: only posts, videos, storyboard sections or disco
         * modules that the item cache can display and that the section has not hidden.
         */
        fun canBeSeen(section: Section, item: FeedItem): Boolean {
            return (item.isPost
                || item.isVideo
                || item.isStoryboardSection
                || item.isDiscoMod)
                && FeedItemCache.isDisplayable(item)
                && !section.isItemHidden(item)
        }
    }

    /**
     * The main-thread block takes the lock again because it may run after this method has returned
     * and released the lock. Non-native ads go to placeFullPageAd; native ads are stored in
     * currentAd and placed by tryPlaceAd.
     */
    @Synchronized
    internal fun onAdReceived(adHolder: AdManager.AdHolder) {
        val l = paginatorLog
        // Every log call in this class builds its tag the same way: the plain FlipLog tag for the
        // main log, otherwise the tag followed by ": " and the log's name.
        if (l.isEnabled()) Log.d(if (l === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + l.name, "Got ad: $adHolder.ad")
        FlipboardManager.instance.runOnMain {
            synchronized(this) {
                if (!adHolder.ad.isNative()) {
                    val pageLog = paginatorLog
                    if (pageLog.isEnabled()) Log.d(if (pageLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + pageLog.name, "It's full page!")
                    val log = AdManager.log
                    if (log.isEnabled()) {
                        Log.i(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                "full page ad received with offset " + adHolder.ad.min_pages_before_shown)
                    }
                    placeFullPageAd()
                } else {
                    val pageLog = paginatorLog
                    if (pageLog.isEnabled()) Log.d(if (pageLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + pageLog.name, "It's native!")
                    val userSession = FlipboardManager.instance.user
                    val item = adHolder.ad.item
                    // A native ad whose item the user has muted is dropped here: nothing is stored
                    // and nothing is placed.
                    if (!userSession.isItemMutedRecursive(item, false)) {
                        // A native ad still waiting for a page is reported, then replaced by the
                        // new one in the branches below.
                        if (currentAd != null) {
                            CrashReporter.report(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                    "Existing ad is:\n " + JsonUtil.toJson(currentAd) + "\n\nNew ad is:\n" + JsonUtil.toJson(adHolder.ad)
                                    + "\n\nSame: " + (currentAd === adHolder))
                        }
                        val activity = getActivity()
                        if (activity != null) {
                            // MRAID ads are not stored in currentAd here. A view is created and
                            // bound, and PageRefreshAction, which holds this paginator and the
                            // holder, is set as its loaded callback.
                            if (adHolder.ad.item?.isMraidAd == true) {
                                val mraid = MraidItemView(activity)
                                mraid.onMraidViewLoaded = PageRefreshAction(this, adHolder)
                                mraid.bind(null, section, adHolder.ad.item)
                                adHolder.view = mraid
                            } else {
                                currentAd = adHolder
                                tryPlaceAd()
                            }
                        } else {
                            currentAd = adHolder
                            tryPlaceAd()
                        }
                    }
                }
            }
        }
    }

    /**
     * Places a full page ad at the position the ad manager hands out
     */
    @Synchronized
    internal fun placeFullPageAd() {
        // Does nothing until the ad manager reports an ad is ready; placement is retried from
        // addItem and onPageLanded.
        if (!adManager.isAdReady()) {
            return
        }
        // Needs a valid current position; with no pages at all the method only logs the index.
        if (currentPage >= 0 && currentPage < pages.size) {
            val log = AdManager.log
            if (log.isEnabled()) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "[AD-PLACING] Placing full page ad")
            }
            // The ad manager picks the ad and its target index from the current position and the
            // page list.
            val adHolder = adManager.getNextAdToPlace(currentPage, null, pages)
            val adItem = adHolder?.asset
            // An index equal to pages.size is accepted because inserting at the size appends at
            // the end.
            if (adHolder != null && adItem != null && adHolder.ad.page <= pages.size) {

                // When the holder has brand-safety keys, the pages on both sides of the target
                // index are checked before the ad is inserted: index page - 1 before and index
                // page after.
                adHolder.brandSafetyKeys?.let {
                    val prevGroup = pages.getOrNull(adHolder.ad.page - 1)
                    val prevItems = prevGroup?.items
                    val nextGroup = pages.getOrNull(adHolder.ad.page)
                    val nextItems = nextGroup?.items

                    // listOfNotNull leaves out a missing neighbour, for example when the ad goes
                    // at index 0. With neither neighbour, merge completes at once and the ad is
                    // placed.
                    val groupCompletables = listOfNotNull(
                            nextItems?.let { items ->
                                BrandSafetyChecker.check(items, adHolder.ad, it)
                                        .doOnError { e: Throwable -> updatePageAfterError(adHolder, e) }
                            },
                            prevItems?.let { items ->
                                BrandSafetyChecker.check(items, adHolder.ad, it)
                                        .doOnError { e: Throwable -> updatePageBeforeError(adHolder, e) }
                            })

                    // Results arrive on the main thread. On success the ad is registered and
                    // inserted; on error an unsafe event may be sent and nothing is inserted; a
                    // flip that starts first ends the stream without placement. In every case
                    // doFinally unpauses the ad manager.
                    Completable.merge(groupCompletables).toObservable<Unit>()
                            .ioToMain().doOnComplete { onAdFetched(adHolder) }
                            .doOnError { e: Throwable -> onAdFetchError(adHolder, e) }
                            .takeUntil(FlipManager.flipEvents().filter { event -> onFlipStarted(event) })
                            .doFinally { releaseAd() }
                            .subscribe(SimpleObserver())
                } ?: run {
                    // Without keys the group is inserted at once, without calling
                    // adManager.placeAd as onAdFetched does.
                    addGroupForAd(adHolder)
                }
            } else {
                // Reuses the log fetched at the top of this branch. A missing holder, a missing
                // asset or an index beyond the list ends up here.
                if (log.isEnabled()) Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "Ad was invalid :(")
            }
            return
        }
        val log = AdManager.log
        if (log.isEnabled()) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "Index $currentPage is outside 0..${pages.size - 1}")
        }
    }

    /**
     * A failed check on the following page moves the target two pages on. Example: page 4 becomes
     * 6. The merged stream still errors, so this adjusted index is not used in the call that
     * failed.
     */
    private fun updatePageAfterError(adHolder: AdManager.AdHolder, e: Throwable) {
        adHolder.ad.page += 2
    }

    /**
     * A failed check on the preceding page moves the target one page on. Example: page 4 becomes
     * 5.
     */
    private fun updatePageBeforeError(adHolder: AdManager.AdHolder, e: Throwable) {
        adHolder.ad.page += 1
    }

    /**
     * Order matters: the ad manager records the placement before the group enters the list and the
     * pages setter runs.
     */
    private fun onAdFetched(adHolder: AdManager.AdHolder) {
        adManager.placeAd(adHolder)
        addGroupForAd(adHolder)
    }

    /**
     * An unsafe-position event is sent only when the ad carries that metric value.
     */
    private fun onAdFetchError(adHolder: AdManager.AdHolder, e: Throwable) {
        adHolder.ad.metricValues?.ad_unsafe_position?.let {
            AdManager.submitAdUnsafeEvent(
                    it,
                    adHolder.ad, false, false)
        }
    }

    /**
     * Only the start of a flip cancels a pending brand-safety check.
     */
    private fun onFlipStarted(b: FlipManager.FlipEvent) = b.type == FlipManager.FlipEventType.FLIP_STARTED

    /**
     * Unpauses the ad manager once the brand-safety stream ends, whatever the reason.
     */
    private fun releaseAd() {
        adManager.setPaused(false)
    }

    @Synchronized
    private fun addGroupForAd(adHolder: AdManager.AdHolder) {
        val l = paginatorLog
        if (l.isEnabled()) {
            Log.d(if (l === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + l.name,
                    "Adding the group on ${adHolder.ad.page}, current page is $currentPage")
        }
        val group = SectionGroupBuilder.createAdGroup(section, adHolder)
        val groups = pages.toMutableList()
        groups.add(adHolder.ad.page, group)
        pages = groups
    }

    /**
     * Places the pending native ad between the content pages
     */
    @Synchronized
    internal fun tryPlaceAd() {
        // Nothing to do without a waiting native ad. If the index below is not yet inside the
        // list, currentAd stays set and the next addItem or onPageSelected call tries again.
        val adHolder = currentAd ?: return
        val ad = adHolder.ad ?: return
        // Brand-safety and template decisions use the item the ad refers to, or the ad item itself
        // when it refers to nothing.
        val contentItem = ad.item?.refersTo ?: ad.item
        // Takes the page after the later of the current and the last shown page, but at least
        // min_items_before_shown pages after the last ad. Example: currentPage 2,
        // lastPageIndexShown 4, lastAdPage 3 and a minimum of 5 give max(5, 9) = 9.
        var insertIndex = (currentPage.coerceAtLeast(adManager.lastPageIndexShown) + 1)
                .coerceAtLeast(adManager.lastAdPage + ad.min_items_before_shown + 1)
        val log = AdManager.log
        if (log.isEnabled()) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                    "[AD-PLACING] Trying to place ad at " + ad.min_items_before_shown
                    + " items away from last ad. (currentPage=" + currentPage + ", lastAdIndex=" + adManager.lastAdPage
                    + ", insertIndex = " + insertIndex + ", grouped pages count = " + pages.size
                    + ", ungrouped items count = " + ungroupedItems.size + ")")
        }
        // Ads go only between existing pages, never past the end of the list.
        if (insertIndex < pages.size) {
            val brandSafetyAd = isBrandSafetyAd(ad)
            if (log.isEnabled()) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "(Is Brand Safety ad? $brandSafetyAd)")
            }
            if (isBrandSafetyEnabled() && brandSafetyAd) {
                // The allowed range ends at the last page flagged isBrandSafetyOk and reaches
                // brandSafetyInsertionRange() pages back. Example: last ok index 10 and range 3
                // allow 8..10; an index of 6 moves to 8, while 12, or no flagged page at all,
                // drops the ad.
                val lastAdInsertionIndex = pages.indexOfLast { it.isBrandSafetyOk }
                val firstInsertionIndex = lastAdInsertionIndex - brandSafetyInsertionRange() + 1
                if (lastAdInsertionIndex == -1 || insertIndex > lastAdInsertionIndex) {
                    if (log.isEnabled()) {
                        Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                "> Drop Brand Safety ad(" + ad.ad_type + " - " + contentItem?.type
                                + "), it wants to be inserted at index " + insertIndex
                                + " but lastAdInsertionIndex is " + lastAdInsertionIndex)
                    }
                    // The dropped ad is cleared before a fallback is asked for, so a fallback that
                    // arrives can be stored without being reported as a clash.
                    currentAd = null
                    adManager.replaceWithFallbackAd(adHolder, currentPage, pages)
                    return
                }
                if (insertIndex < firstInsertionIndex) {
                    if (log.isEnabled()) {
                        Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstInsertionIndex")
                    }
                    insertIndex = firstInsertionIndex
                }
            }
            // Full-bleed MRAID ads and ads for custom template or storyboard content skip this
            // branch and always get their own page from the code below it.
            if (!ad.item.isMraidFullBleed()
                    && (contentItem == null || !contentItem.isDfpCustomTemplateAd && !contentItem.isStoryboardSection)) {
                val group = pages[insertIndex]
                val hasFollowDiscovery = group.items.firstOrNull { it.type == "follow_discovery" } != null
                var isSingleItemPage = false
                // A page counts as single-item only if it holds at most one item, that item is not
                // a group, and it has no franchise meta.
                if (group.items.size <= 1) {
                    if (group.items.firstOrNull { it.isGroup } == null && group.franchiseMeta == null) {
                        isSingleItemPage = true
                    }
                }
                val adGroups: List<Group>
                // A non-group ad next to a single-item page without follow discovery is laid out
                // together with that page's item. If the builder returns more than one item, the
                // old page is removed and the combined page goes in at the same index; otherwise
                // the ad gets a page of its own and the old page stays.
                if (!ad.item.isGroup && isSingleItemPage && !hasFollowDiscovery) {
                    val (combinedGroup, _) = SectionGroupBuilder.buildGroup(section, group.items + listOf(ad.item),
                            emptyList(), ArrayList(), width, height, false)
                    if (combinedGroup != null && combinedGroup.items.size > 1) {
                        val withoutGroup = pages.toMutableList()
                        withoutGroup.removeAt(insertIndex)
                        pages = withoutGroup
                        adGroups = listOf(combinedGroup)
                    } else {
                        adGroups = listOf(Group(section, SectionGroupBuilder.singleItemTemplate(), ad.item, Group.PageType.REGULAR))
                    }
                } else if (ad.item.isGroup) {
                    // A group ad spreads over as many pages as the builder makes; a companion item
                    // page is added after them.
                    var groups = SectionGroupBuilder.expandGroupItem(section, ad.item, emptyList(), width, height)
                    val dfpCompanionAd = ad.dfp_companion_ad
                    if (dfpCompanionAd != null) {
                        groups = groups + SectionGroupBuilder.createItemGroup(section, dfpCompanionAd.ad.item)
                    }
                    adGroups = groups
                } else {
                    adGroups = listOf(Group(section, SectionGroupBuilder.singleItemTemplate(), ad.item, Group.PageType.REGULAR))
                }
                // All ad pages go in at one index, then currentAd is cleared so the same ad cannot
                // be inserted twice.
                val newPages = pages.toMutableList()
                newPages.addAll(insertIndex, adGroups)
                pages = newPages
                currentAd = null
                if (log.isEnabled()) {
                    Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                            "native ad/promoted collection is placed at page index $insertIndex ")
                }
                return
            }
            // This path records the content item with AdContentTracker, and a companion page, when
            // present, goes right after the ad page.
            AdContentTracker.markContentItem(section, contentItem)
            val adGroup = Group(section, SectionGroupBuilder.singleItemTemplate(), ad.item, Group.PageType.REGULAR)
            val groups = pages.toMutableList()
            groups.add(insertIndex, adGroup)
            pages = groups
            currentAd = null
            val dfpCompanionAd = ad.dfp_companion_ad
            if (dfpCompanionAd != null) {
                val companionGroup = SectionGroupBuilder.createItemGroup(section, dfpCompanionAd.ad.item)
                val withCompanion = pages.toMutableList()
                withCompanion.add(insertIndex + 1, companionGroup)
                pages = withCompanion
            }
            if (log.isEnabled()) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "FSA banner ad/direct native ad is placed at page index $insertIndex")
            }
        } else {
            if (log.isEnabled()) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "Couldn't insert because there weren't enough non-ads yet :(")
            }
        }
    }

    internal fun requestAdsIfReady() {
        // With brand-safety on, ads wait until there are ungrouped items; with it off this is
        // always true.
        val hasItemsForAds = !(isBrandSafetyEnabled() && ungroupedItems.isEmpty())
        // Ads start only after the section was entered, at a time when they still need set-up and
        // at least one regular page exists.
        if (entered && adsNeedInit && hasRegularPages() && hasItemsForAds) {
            // While either consent is pending the ad manager is only flagged; the consent handlers
            // below call this method again once consent arrives.
            if (ConsentManager.isWaitingForConsent()) {
                val log = AdManager.log
                if (log.isEnabled()) {
                    Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                            "[${section.title}] Waiting for CCPA consent to fetch ads")
                }
                adManager.pendingConsent = true
            } else if (GdprManager.isWaitingForConsent()) {
                val log = AdManager.log
                if (log.isEnabled()) {
                    Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                            "[${section.title}] Waiting for GDPR consent to fetch ads")
                }
                adManager.pendingConsent = true
            } else {
                // Resets the ad manager against the current pages and drops any waiting native ad.
                // Setting adsNeedInit to false does not call back into this method.
                adManager.reset(0, 0, 0, null, pages)
                currentAd = null
                adsNeedInit = false
            }
        }
    }

    /**
     * Ungrouped items filtered against the current pages with withoutItemsIn; paginate takes its
     * next item and its stop test from this list.
     */
    private val unpaged: List<FeedItem>
        get() = ungroupedItems.asSequence().withoutItemsIn(pages).toList()

    fun hasRegularPages(): Boolean {
        return pages.any {
            it.pageType == Group.PageType.REGULAR
        }
    }

    fun hasFavoriteCoverFirst() = pages.hasHomeCarouselCoverPage()

    private fun List<Group>.hasHomeCarouselCoverPage(): Boolean {
        return firstOrNull()?.pageType == Group.PageType.FAVORITE_COVER
    }

    /**
     * Pages needed around an insertion: the brand-safety range plus the lookahead plus one.
     * Callers raise it to at least 3 (paginate) or 5 (fetchMoreIfNeeded).
     */
    private fun getPageWindow() = brandSafetyInsertionRange() + brandSafetyLookahead() + 1

    /**
     * Appends the cover page at the end of the list when it is missing. Example: an empty list
     * becomes [cover]. Returns whether it was added.
     */
    fun ensureCoverGroup(): Boolean {
        if (!pages.contains(coverGroup)) {
            pages = pages.plus(coverGroup)
            return true
        }
        return false
    }

    /**
     * Acts only when an earlier request was held back for consent; it then asks for ads again and
     * clears the flag.
     */
    private fun onConsentReady(event: CcpaConsent.Event) {
        if (adManager.pendingConsent) {
            val log = AdManager.log
            if (log.isEnabled()) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "[${section.title}] consent ready is called, fetch an Ad")
            }
            requestAdsIfReady()
            adManager.pendingConsent = false
        }
    }

    private fun onConsentError(e: Throwable) {
        CrashReporter.report(e, null)
    }

    /**
     * Same as the handler above, for GDPR consent; the string from the event is not used.
     */
    private fun onGdprConsentReady(s: String) {
        if (adManager.pendingConsent) {
            val log = AdManager.log
            if (log.isEnabled()) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                        "[${section.title}] GDPR consent ready is called, fetch an Ad")
            }
            requestAdsIfReady()
            adManager.pendingConsent = false
        }
    }

    private fun onGdprConsentError(e: Throwable) {
        CrashReporter.report(e, null)
    }

    private fun Observable<Section.ItemEvent>.processEvents(): Observable<Section.ItemEvent> {
        // Local to each call, so cached and live streams each track whether a fetch has begun.
        // Item events seen before a Beginning event are ignored.
        var seenFetchStarted = false
        return doOnNext { event ->
            val l = paginatorLog
            if (l.isEnabled()) {
                Log.d(if (l === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + l.name,
                        "Got event of type " + event.javaClass.simpleName + " for " + section.title)
            }
            when (event) {
                is Section.ItemEvent.Refresh -> ensureCoverGroup()
                is Section.ItemEvent.Beginning -> {
                    seenFetchStarted = true
                    // A fresh fetch takes the end page out and clears the ungrouped items. When
                    // content or a favorite cover is already shown it starts a refresh, so the old
                    // pages stay until paginate commits new ones. It also resets the tracker and
                    // asks for ads again.
                    if (!event.isLoadMore) {
                        synchronized(this@SectionPaginator) {
                            pages = pages - endGroup
                            replacingPages = hasRegularPages() || hasFavoriteCoverFirst()
                            sectionViewTracker.reset()
                            ungroupedItems = emptyList()
                            ensureCoverGroup()
                            adsNeedInit = true
                        }
                    } else {
                        ensureCoverGroup()
                    }
                }
                is Section.ItemEvent.Item -> {
                    // Outside a refresh, an item whose source URL matches one already in a page is
                    // skipped.
                    val alreadyGrouped = !replacingPages && itemsInGroups.any { it.hasSameSourceUrl(event.item) }
                    if (seenFetchStarted) {
                        if (!section.isItemHidden(event.item) && !alreadyGrouped) {
                            addItem(event.item)
                        }
                    }
                }
                is Section.ItemEvent.Failure -> replacingPages = false
                is Section.ItemEvent.End -> {
                    // When no Beginning event came, every item in the section is paginated at
                    // once; a non-load-more fetch first resets the list to the cover page alone.
                    if (!seenFetchStarted) {
                        if (!event.isLoadMore) {
                            pages = listOf(coverGroup)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        val pageLog = paginatorLog
                        if (pageLog.isEnabled()) {
                            Log.d(if (pageLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + pageLog.name,
                                    "Paginating at the end, because we missed the fetch_started")
                        }
                        paginate()
                    }
                    // Replaces page 0 with a favorite cover, forcing one even with fewer than
                    // three candidates when any ungrouped items are left.
                    if (inHomeCarousel && !hasFavoriteCoverFirst() && !replacingPages) {
                        replaceCoverPage(ungroupedItems.isNotEmpty())
                    }
                    // A standalone item gets one page per item and loses its cover; other sections
                    // may fetch more or switch the cover for the end page.
                    if (section.isStandaloneItem()) {
                        paginate(1)
                        if (pages.contains(coverGroup)) {
                            pages = pages - coverGroup
                        }
                    } else {
                        fetchMoreIfNeeded(currentPage)
                    }
                    val activity = getActivity()
                    val firstItem = section.items.firstOrNull()
                    val validItem = firstItem?.toValidItem()
                    // Opens the first item only when it is preselected and valid and an activity
                    // exists. The open is posted to the main thread; a standalone section holding
                    // just that item then finishes its activity.
                    if (activity != null && validItem != null && firstItem?.preselected == true && !preselectedItemOpened) {
                        preselectedItemOpened = true
                        postOnMainThread {
                            SectionItemOpener.openItem(validItem, section, adManager.pagesShownSinceLastAd,
                                    activity = activity,
                                    wasPreselected = true,
                                    viewToAnimateFrom = null,
                                    navFrom = originalNavFrom,
                                    openSocialCard = openSocialCard)
                            activity.overridePendingTransition(0, 0)
                            if (section.items.size == 1 && section.isStandaloneItem()) {
                                activity.finish()
                            }
                        }
                    }
                }
                is Section.ItemEvent.Processed -> {
                    SectionLoadTracker.trackLoad(section.remoteId, section.sectionId, event.isLoadMore, inHomeCarousel)
                }
                is Section.ItemEvent.Notice -> event.message?.let { paginatorLog.info("%s", it) }
            }
        }
    }

    /**
     * Builds pages from the ungrouped items until enough pages are ahead of the current one
     */
    @Synchronized
    private fun paginate(minItems: Int = if (FlipboardManager.instance.isTablet()) 5 else 3) {
        // Numbered non-standalone sections wait until enough items are ungrouped to fill the
        // numbered template.
        if (!section.isStandaloneItem() && section.meta.numbered
                && ungroupedItems.size < SectionGroupBuilder.numberedTemplate().numberOfItems) {
            return
        }
        // A refresh builds a new list from scratch; otherwise new pages go onto the current list.
        var newPages: List<Group> = if (replacingPages) emptyList() else pages

        // Stops when nothing is left to place, or, while the section has more pages, when regular
        // pages exist and either too few items are ungrouped or the section is not entered, or
        // when enough pages are built ahead. Example: a window of 2 is raised to 3, so 7 pages
        // with currentPage 3 is 4 pages ahead, and paginating stops.
        fun isDone(): Boolean {
            val maxPagesAhead = getPageWindow().coerceAtLeast(3)
            return unpaged.isEmpty()
                || section.hasMorePages() && hasRegularPages() && (ungroupedItems.size < minItems || !entered)
                || section.hasMorePages() && newPages.size - currentPage > maxPagesAhead
        }

        // A home carousel without a favorite cover only gets that cover in this call; content
        // pages are built on a later call.
        if (inHomeCarousel && !newPages.hasHomeCarouselCoverPage()) {
            if (width > 0 && height > 0) {
                val cover = createFavoriteCover(false)
                if (cover != null) {
                    val groups = newPages.toMutableList()
                    groups.add(0, cover)
                    newPages = groups
                }
            }
        } else {
            // Each pass takes the first unpaged item and turns it into one or more pages plus an
            // optional extra ad page.
            while (!isDone() && width > 0 && height > 0) {
                val item = unpaged.first()
                val flintAd = item.flintAd
                val companionAds = flintAd?.companion_ads?.firstOrNull()
                var extraGroup: Group?
                if (companionAds?.companion_ad != null && companionAds.isOutsideCarousel()) {
                    extraGroup = SectionGroupBuilder.createAdGroup(section,
                            AdManager.AdHolder(companionAds.companion_ad, flintAd!!.getBestAssetToDisplay(width, height, false)))
                    if (companionAds.index == -2) {
                        newPages = newPages + extraGroup
                        extraGroup = null
                    }
                } else {
                    extraGroup = null
                }
                val dfpCompanionAd = flintAd?.dfp_companion_ad
                // A DFP companion replaces any companion page from above and is appended after the
                // item's page.
                if (dfpCompanionAd != null) {
                    extraGroup = SectionGroupBuilder.createItemGroup(section, dfpCompanionAd.ad.item)
                }
                if (item.isGroup) {
                    // Group items spread over several pages unless they are storyboards, disco
                    // modules or franchise types shown as one item; those take a single page.
                    // Removing coverGroup here takes the cover out once content exists.
                    newPages = if (!item.isStoryBoard && !item.isDiscoMod
                            && !FranchiseItem.showAsSingleItem(item.groupType)) {
                        val regularPages = newPages.filter { it.pageType == Group.PageType.REGULAR }
                        (newPages + SectionGroupBuilder.expandGroupItem(section, item, regularPages, width, height)) - coverGroup
                    } else {
                        val group = Group(section, SectionGroupBuilder.singleItemTemplate(), item, Group.PageType.REGULAR)
                        (newPages + group) - coverGroup
                    }
                    ungroupedItems = ungroupedItems - item
                } else {
                    val contentPages = newPages.filter { !(it == coverGroup || it == endGroup) }
                    // Only the first content page, ignoring cover and end pages, loses height to
                    // the section header.
                    val isFirstPage = contentPages.isEmpty()
                    val largeHeader = section.hasLargeHeader() && isFirstPage
                    val smallHeader = section.hasSmallHeader() && isFirstPage
                    // the first page leaves room for the section header
                    val pageHeight = if (largeHeader) {
                        height - FlipboardManager.instance.resources.getDimensionPixelSize(DimenRes.large_header_height)
                    } else if (!smallHeader) {
                        height
                    } else {
                        height - FlipboardManager.instance.resources.getDimensionPixelSize(DimenRes.small_header_height)
                    }
                    val regularPages = newPages.filter { it.pageType == Group.PageType.REGULAR }
                    // The builder returns the page and the items it used; only the used items
                    // leave the ungrouped list, and a null page adds nothing.
                    val (group, usedItems) = SectionGroupBuilder.buildGroup(section, unpaged, regularPages, ArrayList(),
                            width, pageHeight, false)
                    if (group != null) {
                        newPages = (newPages + group) - coverGroup
                    }
                    ungroupedItems = ungroupedItems - usedItems
                }
                if (extraGroup == null) {
                    continue
                }
                newPages = newPages + extraGroup
            }
        }
        // the end page, added before the view had a size, stays after the pages laid out since
        if (newPages.contains(endGroup) && newPages.last() != endGroup) {
            // Moves the end page to the last position.
            newPages = (newPages - endGroup) + endGroup
        }
        // A standalone item gets an end page when the feed has ended or holds only section covers.
        // When it has a section cover outside the carousel, the end page waits until a regular
        // page exists.
        if (section.isStandaloneItem()
                && (section.isEndOfFeed() || section.items.filter { !it.isSectionCover }.isEmpty())) {
            if (newPages.lastOrNull() != endGroup) {
                val hasSectionCover = !inHomeCarousel && section.items.any { it.isSectionCover }
                val hasRegularPage = hasSectionCover && newPages.any { it.pageType == Group.PageType.REGULAR }
                if (!hasSectionCover || hasRegularPage) {
                    newPages = (newPages - endGroup) + endGroup
                }
            }
        }
        // A refresh that built nothing keeps the old pages and stays in refresh mode. Otherwise
        // the list is assigned only if it is a new object, which avoids notifying listeners with
        // nothing changed.
        if (replacingPages) {
            if (newPages.isNotEmpty()) {
                pages = newPages
                replacingPages = false
            }
        } else if (pages !== newPages) {
            pages = newPages
        }
    }

    @Synchronized
    private fun replaceCoverPage(forceToCreate: Boolean) {
        val group = createFavoriteCover(forceToCreate)
        if (group != null) {
            val groups = pages.toMutableList()
            groups[0] = group
            pages = groups
        }
    }

    /**
     * Builds the favorite cover page of the home carousel from the first items that can be seen
     */
    @Synchronized
    private fun createFavoriteCover(forceToCreate: Boolean): Group? {
        val expandedGroups = ArrayList<FeedItem>()
        // expandedGroups is handed to GroupExpander and read back below to find the group items
        // whose children were used as candidates.
        val candidates = ungroupedItems.asSequence()
                .flatMap(GroupExpander(expandedGroups))
                .filter { canBeSeen(section, it) }
                .toList()
        // A disco module among the first three candidates together with any other item makes a
        // two-item cover. Otherwise the first three items are used, or only the first when there
        // are fewer than three.
        val discoMod = candidates.take(3).firstOrNull { it.isDiscoMod }
        val otherItem = candidates.firstOrNull { !it.isDiscoMod }
        val (coverItems, hasDiscoMod) = if (discoMod != null && otherItem != null) {
            Pair(listOf(otherItem, discoMod), true)
        } else {
            val firstItems = candidates.take(3)
            Pair(if (firstItems.size < 3) firstItems.take(1) else firstItems, false)
        }
        // Without three items or a disco module the cover is skipped unless forced. Example: two
        // candidates give null, but when forced they give a single-item cover with the first one.
        if (coverItems.size < 3 && !hasDiscoMod && !forceToCreate) {
            return null
        }
        val group: Group
        // A forced cover with no candidates shows a made-up post titled with the section's title.
        if (coverItems.isEmpty() && !hasDiscoMod) {
            val titleItem = FeedItem("post")
            titleItem.title = section.title
            group = Group(section, SectionPageTemplates.favoriteCoverSingle, mutableListOf(titleItem), Group.PageType.FAVORITE_COVER)
        } else {
            // Each expanded group is copied through a JSON round trip, loses its cover items, and
            // replaces the original in the ungrouped list, so those items do not show again on
            // later pages.
            for (expandedGroup in expandedGroups) {
                val copy = JsonUtil.fromJson(JsonUtil.toJson(expandedGroup), FeedItem::class.java) ?: continue
                copy.items = copy.items?.filterTo(ArrayList()) { !coverItems.contains(it) }
                val items = ungroupedItems.toMutableList()
                items[items.indexOf(expandedGroup)] = copy
                ungroupedItems = items
            }
            // Cover items that were themselves ungrouped items are removed here.
            ungroupedItems = ungroupedItems - coverItems
            val template = if (hasDiscoMod) {
                SectionPageTemplates.favoriteCoverDiscoMod()
            } else if (coverItems.size == 3) {
                SectionPageTemplates.favoriteCoverTriple
            } else {
                SectionPageTemplates.favoriteCoverSingle
            }
            group = Group(section, template, coverItems.toMutableList(), Group.PageType.FAVORITE_COVER)
        }
        return group
    }

    @Synchronized
    private fun addItem(item: FeedItem) {
        // Skips items the cache cannot display, and section covers when covers are suppressed.
        // After adding an item it tries the waiting native ad, builds pages, then tries a
        // full-page ad.
        if (FeedItemCache.isDisplayable(item) && (!suppressCover || !item.isSectionCover)) {
            ungroupedItems = ungroupedItems + item
            tryPlaceAd()
            paginate()
            placeFullPageAd()
        }
    }

    fun onPageLanded(page: Int) {
        val l = paginatorLog
        if (l.isEnabled()) Log.d(if (l === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + l.name, "Landed on page $page")
        val group = pages.getOrNull(page)
        if (group != null) {
            // The ad on a page is looked up in order: the group's ad holder, then the first item
            // with a flintAd, then the franchise's feed item.
            val ad = group.ad?.ad
                    ?: group.items.firstOrNull { it.flintAd != null }?.flintAd
                    ?: group.franchiseMeta?.feedItem?.flintAd
            val pageLog = paginatorLog
            if (pageLog.isEnabled()) {
                Log.d(if (pageLog === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + pageLog.name, "Ad here: ${ad?.ad_id}")
            }
            adManager.onPageLanded(page, ad, group.items.size, getActivity(), null, pages) { seenAd: Ad ->
                usageTracker.trackAdSeen(seenAd)
                // A full-page ad is counted at its own index and a native ad at the landed page.
                // Example: index 9, last ad page 3 and a minimum of 4 give 5 content pages between
                // ads and a drift of 1.
                val adPage = if (!seenAd.isNative()) seenAd.page else page
                val contentPagesSinceLastAd = adPage - adManager.lastAdPage - 1
                val drift = contentPagesSinceLastAd - seenAd.min_items_before_shown
                UsageEvents.trackAdPlacement(section, adPage, seenAd.position - 1, drift, seenAd)
                seenAd.placementIndex = adPage
                seenAd.adDrift = drift
                seenAd.sectionId = section.sectionId
                val log = AdManager.log
                if (log.isEnabled()) {
                    Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                            "Ad placement usage event: Ad " + (seenAd.position - 1) + " (" + seenAd.ad_type + " - "
                            + seenAd.item?.type + ") at index " + adPage + ", contentPagesSinceLastAd: "
                            + contentPagesSinceLastAd + ",  minPagesBeforeShown: " + seenAd.min_items_before_shown
                            + ", drift: " + drift)
                }
            }
        }
        // Landing can make a full-page ad ready to place and move the window that paginate fills.
        placeFullPageAd()
        paginate()
        // The end-of-feed event fires on the last page only when nothing is left to place and the
        // section has no more pages.
        if (!endOfFeedReported && page == pages.size - 1 && ungroupedItems.isEmpty() && !section.hasMorePages()) {
            val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, pages.size)
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            event.set(UsageEvent.CommonEventData.method, if (section.isTapToReload()) "tap_to_reload" else "never_load_more")
            event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.sections.count { !it.isHidden() })
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedReported = true
        }
    }

    @Synchronized
    fun initialize(savedState: Bundle?) {
        // Without an activity nothing is restored or subscribed.
        val activity = getActivity() ?: return
        var restoredGroups: ArrayList<Group>? = null
        if (savedState != null) {
            val groupedItems = savedState.getParcelableArrayList<Group>("grouped_items")
            if (groupedItems != null) {
                section.prepareForRestore()
                // Restored pages whose item count does not match their template's count are
                // dropped.
                restoredGroups = groupedItems.filterTo(ArrayList()) { it.items.size == it.template.numberOfItems }
            }
        }
        if (restoredGroups != null) {
            pages = restoredGroups
            // Ungrouped items are looked up by id, and ids the section no longer has are skipped.
            val ungroupedItemIds = savedState!!.getStringArrayList("ungrouped_item_ids")
            if (ungroupedItemIds != null) {
                val items = ArrayList<FeedItem>()
                for (id in ungroupedItemIds) {
                    val item = section.findItemById(id) ?: continue
                    items.add(item)
                }
                ungroupedItems = items
            }
        } else {
            // Without saved pages the list starts with just the cover page.
            pages = listOf(coverGroup)
        }
        adsNeedInit = true
        var observable = section.itemEventBus.events()
        val isFreshStart = savedState == null && !section.isRefreshing()
        val isOffline = !FlipboardManager.instance.networkManager.isConnected()
        // Starting fresh while offline, or a section that asks for cached items, uses cached
        // items; otherwise a new fetch starts, but only when no state was restored.
        if (!(isFreshStart && isOffline) && !section.shouldUseCachedItems()) {
            if (savedState == null) {
                FeedUpdater.fetchNew(section, true, false)
            }
            val l = paginatorLog
            if (l.isEnabled()) Log.d(if (l === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + l.name, "Not using cached items")
        } else {
            val l = paginatorLog
            if (l.isEnabled()) Log.d(if (l === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + l.name, "Trying to use cached items")
            // Cached items go through processEvents and then only Item events pass on.
            // ignoreElements keeps them from going downstream, so the cached pass runs its side
            // effects, and startWith makes it finish before live events are handled.
            val existingItems = section.existingItems.processEvents().filter { it is Section.ItemEvent.Item }
            val firstEvent = AtomicReference<Boolean?>(true)
            val cachedEvents = existingItems.doOnNext(CacheRefreshConsumer(firstEvent, this))
            // cached items are handled before the live events
            observable = observable.startWith(cachedEvents.ignoreElements().toObservable<Section.ItemEvent>())
        }
        // All three subscriptions are bound to the activity, and the consent events are handled on
        // the main thread.
        disposable = observable.processEvents().bindTo(activity).subscribe()
        disposables?.add(ConsentManager.eventBus.events().bindTo(activity)
                .observeOnMain()
                .doOnNext { onConsentReady(it) }
                .doOnError { onConsentError(it) }
                .subscribe())
        disposables?.add(GdprManager.eventBus.events().bindTo(activity)
                .observeOnMain()
                .doOnNext { onGdprConsentReady(it) }
                .doOnError { onGdprConsentError(it) }
                .subscribe())
    }

    fun destroy() {
        val l = paginatorLog
        if (l.isEnabled()) Log.d(if (l === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + l.name, "Destroying paginator $this")

        // Stops the ad manager, frees ad web views still in pages, then disposes every
        // subscription.
        adManager.destroy()

        for (group in pages) {
            for (item in group.items.filter { it.isAdWithWebView() }) {
                item.adHolder?.let {
                    releaseAdWebView(it)
                }
            }
        }

        disposable?.let(Disposable::dispose)
        disposable = null

        disposables?.forEach {
            it.dispose()
        }
        disposables = null

        pendingDisposable?.let(Disposable::dispose)
        pendingDisposable = null
    }

    @Synchronized
    fun removeAdAfterFlippingAway(group: Group) {
        val index = pages.indexOf(group)
        // Only pages before the current one, and not the last ad's page, are touched, and only
        // when they contain an ad with a web view.
        if (index >= 0 && index <= currentPage - 1 && index != adManager.lastAdPage) {
            if (group.items.any { it.isAdWithWebView() }) {
                FlipboardManager.instance.crashInfo.breadcrumbs
                        .add("Removing ad after flipping away. Group has " + group.items.size + " items")
                // A page made of just the ad is removed. A larger page is rebuilt from its other
                // items with the first template that has that item count, or removed when no
                // template matches. The ad web views are freed afterwards.
                if (group.items.size != 1) {
                    val remainingItems = group.items.filter { !it.isAdWithWebView() }
                    val template = FlipboardManager.instance.pageTemplates.firstOrNull { it.numberOfItems == remainingItems.size }
                    if (template == null) {
                        CrashReporter.report(IllegalStateException("Couldn't find template for group with " + remainingItems.size + " items"))
                        pages = pages - group
                    } else {
                        pages = pages.map {
                            if (it === group) {
                                Group(section, template, remainingItems, group.pagebox, true, width, height, false)
                            } else {
                                it
                            }
                        }
                    }
                } else {
                    pages = pages - group
                }
                for (item in group.items.filter { it.isAdWithWebView() }) {
                    item.adHolder?.let {
                        releaseAdWebView(it)
                    }
                }
            }
        }
    }

    @Synchronized
    fun removeFranchise(id: String) {
        // Removes every page belonging to the franchise with this id, refills the pages, and shows
        // a message when an activity exists.
        pages = pages.filter { id != it.franchiseMeta?.feedItem?.id }
        paginate()
        val activity = getActivity()
        if (activity != null) {
            CustomToast.postMessage(activity, activity.getString(StringRes.franchise_removed_message))
        }
    }

    fun saveState(): Bundle {
        // The section is written to disk in the background. Only regular and favorite cover pages
        // are saved, and ungrouped items are saved by id, under the keys that initialize reads.
        FlipboardManager.instance.runInBackground {
            section.saveToDisk()
        }
        val bundle = Bundle()
        bundle.putParcelableArrayList("grouped_items", ArrayList(pages.filter {
            it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER
        }))
        bundle.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        return bundle
    }

    fun onPageSelected(page: Int) {
        currentPage = page
        fetchMoreIfNeeded(page)
        tryPlaceAd()
        // A pending rate-me flag puts a made-up item first in the ungrouped list, with a
        // time-stamped id, and stores the launch count and time in preferences. This is skipped on
        // the first page.
        if (page > 0 && HappyUserTracker.consumePendingFlag()) {
            val rateMeItem = FeedItem()
            rateMeItem.type = "synthetic-rate-me"
            rateMeItem.id = "synthethic-rate-me-" + System.currentTimeMillis()
            synchronized(this) {
                ungroupedItems = listOf(rateMeItem) + ungroupedItems
            }
            FlipboardManager.instance.sharedPreferences.edit()
                    .putInt("rate_launch", FlipboardManager.instance.launchCount)
                    .putLong("rate_time", System.currentTimeMillis())
                    .apply()
        }
        // Builds more pages when two or fewer pages remain from the current position.
        if (pages.size - currentPage <= 2) {
            paginate()
        }
    }

    @Synchronized
    fun insertItemAfterCurrent(insertedItem: FeedItem) {
        // Skips the AD pages and the pages whose first item is an ad right after the current page,
        // and inserts at the first other page, or at the end. Example: current 2, page 3 AD, page
        // 4 native ad, page 5 regular gives index 5.
        var pos = currentPage
        // skip the ad pages that follow the current page
        while (++pos < pages.size) {
            if (pages[pos].pageType == Group.PageType.AD) {
                continue
            }
            val ad = pages[pos].items?.firstOrNull()?.flintAd
            if (ad == null) {
                break
            }
        }
        val newGroup = Group(section, SectionGroupBuilder.singleItemTemplate(), insertedItem, Group.PageType.REGULAR)
        val pgs = pages.toMutableList()
        pgs.add(pos, newGroup)

        pages = pgs
    }

    fun setCarouselSize(w: Int, h: Int) {
        // A new size starts paginating on a background thread; sections with single-item pages
        // take one item at a time.
        if (width != w || height != h) {
            width = w
            height = h
            Observable.empty<Any>().subscribeOnBackground().doOnComplete {
                if (section.usesSingleItemPages()) {
                    paginate(1)
                } else {
                    paginate()
                }
            }
                    .subscribe()
        }
    }

    @Synchronized
    private fun fetchMoreIfNeeded(currentPosition: Int) {
        val pagingWindow = getPageWindow().coerceAtLeast(5)
        // At the end of the feed the cover page gives way to the end page, and no more is fetched.
        if (section.isEndOfFeed()) {
            if (pages.contains(coverGroup)) {
                pages = pages - coverGroup
            }
            if (!pages.contains(endGroup)) {
                pages = pages + endGroup
            }
        } else if (ungroupedItems.size < 10 && pages.size - currentPosition < pagingWindow && section.canFetchMore() && !section.isStandaloneItem()) {
            val l = paginatorLog
            if (l.isEnabled()) Log.d(if (l === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + l.name, "Fetching more")
            FeedUpdater.fetchMore(section, false)
            if (section.isRefreshing()) {
                ensureCoverGroup()
            }
        }
    }

    /**
     * Boolean property that asks for ads whenever it is set to true
     */
    inner class FlagDelegate(private var value: Boolean) {

        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean = value

        /**
         * Only a change to true calls requestAdsIfReady, so setting false from inside that method
         * does not loop.
         */
        operator fun setValue(thisRef: Any, property: KProperty<*>, newValue: Boolean) {
            value = newValue
            if (newValue) {
                requestAdsIfReady()
            }
        }
    }
}
