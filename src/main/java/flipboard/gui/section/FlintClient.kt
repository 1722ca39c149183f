/*
 * Tracks one visit to a section for usage analytics and reports it when the visit ends.
 * onSectionEnter starts the session clock and logs an enter event. trackVisibleItems and
 * updateItems are then called repeatedly to compare what is on screen with the previous call, and
 * each item's display event is logged once, when it leaves view. pause and resume keep paused time
 * out of the measured time, and callers push flip, tap and sub-activity totals through the
 * setters. submitSectionView sends the viewed event, flushes the items still on screen, and
 * replaces the shared Values so the next visit starts from zero.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import flipboard.gui.section.item.DiscoModStyle
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import events.Page

import app.ads2.FlipLog
import app.usage.UsageEvents
import app.viewhistory.ViewHistoryHelper

import app.feed.item.FeedActionsItem
import app.feed.item.ItemListProvider
import app.feed.item.NativeStoryboardAdItem
import app.feed.item.PackageItem
import app.feed.item.PackageItemHolder

/**
 * isScrollingFeed changes how flip_count is computed and adds an end-of-feed success field.
 * parentSection supplies the target_id and the method suffix, and the navFrom arguments describe
 * the item or section that led here.
 */
class FlintClient(
    private val isScrollingFeed: Boolean = false,
    private val isInHomeCarousel: Boolean = false,
    private val parentSection: Section? = null,
    navFromSection: Section? = null,
    navFromItem: FeedItem? = null,
    navFromFilter: UsageEvent.Filter? = null
) {
    /**
     * These are mutable because submitSectionView clears navFromSection and navFromItem after the
     * first submission, so the originating item is reported only once per client, while
     * navFromFilter is kept.
     */
    private var navFromSection: Section?
    private var navFromItem: FeedItem?
    private var navFromFilter: UsageEvent.Filter?
    private val sponsored: Boolean
    /**
     * All per-visit counters live here; the object is swapped for a fresh one at the end of
     * submitSectionView rather than reset field by field.
     */
    private var session: Values

    companion object {
        @JvmField
        val registry: Page<Section.ItemEvent> = Page()
    }

    init {
        this.navFromSection = navFromSection
        this.navFromItem = navFromItem
        this.navFromFilter = navFromFilter
        // The `== true` turns a null navFromItem into false.
        this.sponsored = navFromItem?.isSponsoredStoryboard == true

        this.session = Values()
    }

    /**
     * Items present before but not visible now are flushed: their display events use the time
     * since they first appeared. Still-visible items keep their old ItemValues, and with it their
     * first-seen timestamp. For example, previous {A, B} and current [B, C] records A, keeps B,
     * creates C and adds 1 to newItemCount.
     */
    private fun updateVisibleItems(
        currentVisibleItems: List<FeedItem>,
        section: Section,
        originalNavFrom: String,
        previousItems: Set<ItemValues>
    ): Set<ItemValues> {
        val goneItems = previousItems.filterNot { currentVisibleItems.contains(it.feedItem) }
        for (item in goneItems) {
            recordItemView(section, item.feedItem, item.navFrom, SystemClock.elapsedRealtime() - item.timestamp, item.remoteIds, item.roundUp)
            item.remoteIds.clear()
            for (subItem in item.children) {
                // Children of a departing item are flushed with it, each measured from its own
                // timestamp.
                recordItemView(section, subItem.feedItem, subItem.navFrom, SystemClock.elapsedRealtime() - subItem.timestamp, subItem.remoteIds, subItem.roundUp)
            }
            item.children = emptySet()
        }
        var newItems = 0
        val itemValues = currentVisibleItems.map {
            // Destructuring takes ItemValues.component1, the feedItem, so the match ignores
            // navFrom.
            previousItems.firstOrNull { (feedItem) -> feedItem == it }
                ?: run {
                    newItems++
                    ItemValues(it, originalNavFrom)
                }
        }.toSet()

        addItemCount(newItems)
        return itemValues
    }

    /**
     * This gives "home_carousel|" plus the parent's feedType when in the carousel with a parent
     * section, or just "single_section" with no parent.
     */
    private fun buildMethodName(): String {
        val item = if (isInHomeCarousel) "home_carousel" else "single_section"
        return item + (parentSection?.let { "|" + it.feedType } ?: "")
    }

    /**
     * pausedTime only grows on resume, so an open pause still counts here; submitSectionView
     * resumes first for that reason.
     */
    private val layoutTime: Long
        get() = SystemClock.elapsedRealtime() - session.sessionStartTime - session.pausedTime

    private val sessionTime: Long
        get() = layoutTime + session.subActivitiesTime

    /**
     * Each item is logged at most once per session, because seenItems is cleared only when the
     * session is replaced. A rate-me item also bumps a persisted counter: a stored 2 sends an
     * alert with 3 and then stores 3.
     */
    private fun recordItemView(section: Section, item: FeedItem, navFrom: String, time: Long, remoteIds: Set<String>, roundUp: Boolean) {
        if (!session.seenItems.contains(item)) {
            session.seenItems += item

            UsageEvents.displayItem(section, item, navFrom, roundUp, sponsored, time, remoteIds)
            if (item.isRateMe) {
                val showCount = FlipboardManager.instance.prefs.getInt("rate_me_shown_count", 0) + 1
                val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                event.set(UsageEvent.CommonEventData.type, "rate_app")
                event.set(UsageEvent.CommonEventData.number_items, showCount)
                event.submit()
                FlipboardManager.instance.prefs.edit().putInt("rate_me_shown_count", showCount).apply()
            }
        }
    }

    /**
     * This does nothing unless parentItem is tracked at the top level. Children are reconciled
     * like top-level items, so new children also add to newItemCount, and their remote ids build
     * up on the parent until it leaves view.
     */
    fun updateDiscoModule(items: List<FeedItem>, parentItem: FeedItem, section: Section, navFrom: String) {
        session.itemValues.firstOrNull { it.feedItem == parentItem }?.let {
            it.children = updateVisibleItems(items, section, navFrom, it.children)
            it.remoteIds += items.mapNotNull { it.remoteid }
        }
    }

    /**
     * This replaces the tracked set, then tracks the children of grid-style discovery modules
     * under the fixed nav source "discovery_module_grid". Calling it with an empty list flushes
     * everything.
     */
    @Synchronized
    fun updateItems(currentVisibleItems: List<FeedItem>, section: Section, originalNavFrom: String) {
        session.itemValues = updateVisibleItems(currentVisibleItems, section, originalNavFrom, session.itemValues)
        for (sv in session.itemValues) {
            val feedItem = sv.feedItem
            val childItems = feedItem.items
            if (feedItem.isDiscoMod && feedItem.discoModStyle == DiscoModStyle.GRID && childItems != null) {
                updateDiscoModule(childItems, feedItem, section, "discovery_module_grid")
            }
        }
    }

    @Synchronized
    fun trackVisibleItems(currentVisibleItems: List<PackageItem?>, section: Section, originalNavFrom: String) {
        val endOfFeed = currentVisibleItems.firstOrNull { it is FeedActionsItem }
        if (endOfFeed != null) {
            setReachedEndOfFeed(true)
        }
        val feedItems = currentVisibleItems.filter { it !is FeedActionsItem }.flatMap {
            (if (it is ItemListProvider) {
                it.items.map { it.legacyItem as FeedItem }
            } else if (it is PackageItemHolder<*>) {
                listOf(it.item.legacyItem)
            } else if (it is NativeStoryboardAdItem) {
                listOf(it.refersToItem)
            } else {
                emptyList()
            }) as List<FeedItem>
        }
        updateItems(feedItems, section, originalNavFrom)
    }

    /**
     * This does nothing if parentItem is not currently tracked at the top level.
     */
    fun addRemoteIds(items: List<FeedItem>, parentItem: FeedItem) {
        session.itemValues.firstOrNull { it.feedItem == parentItem }
            ?.remoteIds?.addAll(items.mapNotNull { it.remoteid })
    }

    /**
     * Once any ad has been added, the number of distinct ads replaces the plain counter.
     */
    val viewCount: Int
        get() = session.ads?.size ?: session.adViewCount

    @Suppress("MemberVisibilityCanBePrivate")
    val filter: UsageEvent.Filter?
        get() = session.filter

    val flipCount: Int
        get() = session.flipCount

    val tapCount: Int
        get() = session.itemTappedCount

    val isPaused: Boolean
        get() = session.paused

    val hasReachedEndOfFeed: Boolean
        get() = session.reachedEndOfFeed

    val subActivitiesTime: Long
        get() = session.subActivitiesTime

    fun incrementAdViewCount() {
        session.adViewCount++
    }

    fun addItemCount(count: Int) {
        session.newItemCount += count
    }

    /**
     * The set is created lazily and keeps insertion order; an equal ad added twice counts once.
     */
    fun addAd(ad: Ad) {
        if (session.ads == null) {
            session.ads = LinkedHashSet()
        }
        session.ads?.add(ad)
    }

    /**
     * This has no effect before onSectionEnter. A second pause overwrites the start time, so only
     * time since the latest pause is subtracted on resume.
     */
    fun pause() {
        if (session.sessionActive) {
            session.pausedTimestamp = SystemClock.elapsedRealtime()
            session.paused = true
        }
    }

    /**
     * A zero timestamp means no pause has started yet, so nothing is added.
     */
    fun resume() {
        if (session.sessionActive) {
            if (session.pausedTimestamp > 0) {
                session.pausedTime += SystemClock.elapsedRealtime() - session.pausedTimestamp
            }
            session.paused = false
        }
    }

    /**
     * Submits the view event for the current session and starts a new session.
     *
     * @param section that was viewed
     * @param navFrom  what nav source sent us to this section
     */
    fun submitSectionView(section: Section, navFrom: String) {
        if (session.paused) {
            resume()
        }
        // A scrolling feed reports how many items became newly visible; a paged feed reports the
        // stored count plus one, so 4 becomes 5.
        val flipCount = if (isScrollingFeed) session.newItemCount else session.flipCount + 1
        // Sessions longer than 12 hours are reported as -1
        val sessionTime = if (session.sessionStartTime > 0 && this.sessionTime <= 12 * 60 * 60 * 1000) {
            this.sessionTime
        } else {
            -1L
        }
        val event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event[UsageEvent.CommonEventData.target_id] = parentSection?.remoteId
        event[UsageEvent.CommonEventData.partner_id] = section.partnerId2
        event[UsageEvent.CommonEventData.item_density_override] = section.prominenceOverrideType
        event[UsageEvent.CommonEventData.ad_type] = section.contentKey
        event[UsageEvent.CommonEventData.referring_section_id] = section.cursor
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.type] = section.feedType
        event[UsageEvent.CommonEventData.layout_time_spent] = layoutTime
        event[UsageEvent.CommonEventData.tap_count] = tapCount
        event[UsageEvent.CommonEventData.number_items] = session.seenItems.size
        event[UsageEvent.CommonEventData.flip_count] = flipCount
        event[UsageEvent.CommonEventData.view_count] = viewCount
        event[UsageEvent.CommonEventData.method] = buildMethodName()
        if (sponsored) {
            event[UsageEvent.CommonEventData.promoted] = true
        }
        if (isScrollingFeed) {
            event[UsageEvent.CommonEventData.success] = if (hasReachedEndOfFeed) 1 else 0
        }
        // A negative time leaves time_spent out of the event entirely.
        if (sessionTime < 0) {
            if (FlipLog.main.isEnabled) {
                Log.w(FlipLog.tag, "time_spent in section is too high/low to be accurate")
            }
        } else {
            event[UsageEvent.CommonEventData.time_spent] = sessionTime
        }
        // Paywall status and subscription level are added only for special content services,
        // looked up on the current user.
        if (Account.isSpecialService(section.contentService2)) {
            val user = FlipboardManager.instance.currentUser
            val service = section.contentService2
            event[UsageEvent.CommonEventData.partner_paywall_status] = user.getAccountStatus(service)
            event[UsageEvent.CommonEventData.partner_paywall_access_level] = user.findAccount(service)?.subscriptionLevel
        }
        val filter = this.filter
        if (filter != null) {
            event[UsageEvent.CommonEventData.filter] = filter
        }
        event.submit()
        // This is sent once; clearing the fields below stops a later submission from the same
        // client from repeating it.
        navFromItem?.let { item ->
            UsageEvents.itemViewed(item, navFromSection, isScrollingFeed && hasReachedEndOfFeed, flipCount, 1, sessionTime, navFrom, null, isItemPromoted = sponsored, filter = navFromFilter)
        }
        navFromSection = null
        navFromItem = null
        // This is only for scrolling feeds whose last row was seen during this session.
        if (hasReachedEndOfFeed && isScrollingFeed) {
            val reachedEndOfFeed = UsageEvents.createSectionEvent(
                UsageEvent.EventCategory.general,
                UsageEvent.EventAction.end_of_feed, section
            )
            reachedEndOfFeed.set(UsageEvent.CommonEventData.method, "never_load_more")
            reachedEndOfFeed.submit()
        }
        // Passing an empty list makes every item still on screen, and its children, log its
        // display event before the session is dropped.
        updateItems(emptyList(), section, navFrom)
        // The new Values has sessionActive false, so pause and resume do nothing until
        // onSectionEnter runs again.
        session = Values()
    }

    /**
     * This marks the session active and starts its clock. It also logs the originating item's view
     * and adds it to view history, then sends a section_enter analytics event whose title and type
     * are included only when present.
     */
    fun onSectionEnter(section: Section, navFrom: String) {
        session.sessionActive = true
        session.sessionStartTime = SystemClock.elapsedRealtime()
        val event = UsageEvents.createSectionEvent(
            UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section
        )
        event[UsageEvent.CommonEventData.target_id] = parentSection?.remoteId
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.method] = buildMethodName()
        if (sponsored) {
            event[UsageEvent.CommonEventData.promoted] = true
        }
        event.submit(true)
        navFromItem?.let { item ->
            UsageEvents.logViewItem(item, navFromSection, navFrom, null, null, filter = navFromFilter)
            ViewHistoryHelper.createAndInsertViewHistoryItem(item)
        }

        val bundle = Bundle()
        bundle.putString("item_id", section.remoteId)
        bundle.putString("source", navFrom)
        section.displayTitle?.let { bundle.putString("item_name", it) }
        section.feedType?.let { bundle.putString("content_type", it) }
        FlipboardManager.instance.firebaseAnalytics.logEvent("section_enter", bundle)
    }

    fun setFilter(value: UsageEvent.Filter?) {
        session.filter = value
    }

    /**
     * These setters overwrite rather than add, so callers pass running totals.
     */
    fun setFlipCount(value: Int) {
        session.flipCount = value
    }

    fun setTapCount(value: Int) {
        session.itemTappedCount = value
    }

    fun setReachedEndOfFeed(value: Boolean) {
        session.reachedEndOfFeed = value
    }

    @Synchronized
    fun markRoundUpItems(roundUpItems: List<FeedItem>) {
        session.itemValues.filter { roundUpItems.contains(it.feedItem) }.forEach { sv ->
            sv.roundUp = true
        }
    }

    fun setSubActivitiesTime(value: Long) {
        session.subActivitiesTime = value
    }

    /**
     * This uses its own set, separate from seenItems, so a pagebox display is logged once per item
     * per session whether or not the item was viewed.
     */
    fun recordItemDisplay(section: Section?, item: FeedItem, displayStyle: String, type: String, index: Int) {
        if (!session.displayedItems.contains(item)) {
            session.displayedItems.add(item)
            UsageEvents.pageboxDisplay(section?.remoteId, displayStyle, type, item, index)
        }
    }

    private data class Values(
        var sessionStartTime: Long = 0L,
        var pausedTime: Long = 0L,
        var pausedTimestamp: Long = 0L,
        var itemTappedCount: Int = 0,
        var flipCount: Int = 0,
        var subActivitiesTime: Long = 0L,
        var reachedEndOfFeed: Boolean = false,
        var paused: Boolean = false,
        var sessionActive: Boolean = false,
        var filter: UsageEvent.Filter? = null
    ) {
        var newItemCount = 0
        var adViewCount = 0
        var ads: MutableSet<Ad>? = null
        val displayedItems = HashSet<FeedItem>()
        val seenItems = HashSet<FeedItem>()
        /**
         * This is replaced on every update, never changed in place.
         */
        var itemValues: Set<ItemValues> = emptySet()
    }

    /**
     * Equality and hashing use only feedItem and navFrom. The mutable fields in the body are
     * excluded, so changing them does not disturb set membership.
     */
    private data class ItemValues(val feedItem: FeedItem, val navFrom: String) {
        var roundUp = false
        /**
         * Set when the item first becomes visible, this is the start of its measured display time.
         */
        val timestamp = SystemClock.elapsedRealtime()
        var children: Set<ItemValues> = emptySet()
        val remoteIds: MutableSet<String> = LinkedHashSet()
    }
}
