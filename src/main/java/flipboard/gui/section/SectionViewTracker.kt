/*
 * Tracks one visit to a section. onSectionEnter resets the counters, starts the active-time clock
 * and submits an enter event; pause and resume, or setActive, stop and restart the clock so only
 * time between them counts. submitSectionView stops the clock and submits an exit event with time
 * spent, flips and taps, then one display event per module parent with the item ids gathered by
 * addRemoteIds, and clears those module records. flipCount and subActivitiesTime are public, for
 * callers to update.
 */
package flipboard.gui.section

import android.os.SystemClock
import app.usage.UsageEvents
import events.EventBus
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Counts what happens during one visit of a section (flips, taps, active time, items seen in modules) and reports it as usage events. */
class SectionViewTracker(
    val fromHomeCarousel: Boolean = false,
    val subsection: Section? = null,
    val navFromSection: Section? = null,
    val navFromItem: FeedItem? = null,
    val navFromFilter: UsageEvent.Filter? = null
) {

    var section: Section? = null
        private set

    var createPageAfterGroup: ((FeedItem) -> Unit)? = null
        private set

    constructor(section: Section, createPageAfterGroup: (FeedItem) -> Unit) : this() {
        this.section = section
        this.createPageAfterGroup = createPageAfterGroup
    }

    var flipCount = 0
    var tapCount = 0
    var subActivitiesTime = 0L

    private var activeTime = 0L
    /**
     * -1 means the clock is stopped; otherwise it holds the SystemClock.elapsedRealtime value at
     * the last resume, a clock that wall-clock changes do not move.
     */
    private var resumedAt = -1L
    /**
     * Both maps are keyed by parent item id and keep first-seen order, so display events are
     * submitted in that order; the id sets drop repeats.
     */
    private val moduleParents = LinkedHashMap<String, FeedItem>()
    private val moduleItemIds = LinkedHashMap<String, LinkedHashSet<String>>()

    fun onSectionEnter(section: Section, navFrom: String) {
        this.section = section
        flipCount = 0
        tapCount = 0
        subActivitiesTime = 0L
        activeTime = 0L
        // Starts the clock running directly, with no resume call needed.
        resumedAt = SystemClock.elapsedRealtime()
        val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        navFromSection?.let { event[UsageEvent.CommonEventData.referring_section_id] = it.remoteId }
        navFromItem?.let { event[UsageEvent.CommonEventData.item_id] = it.id }
        navFromFilter?.let { event[UsageEvent.CommonEventData.filter] = it }
        event.submit()
    }

    fun pause() {
        // The guard keeps a second pause from counting time twice. Example: resumed at 10,000 ms
        // and paused at 13,500 ms adds 3,500 to activeTime.
        if (resumedAt >= 0) {
            activeTime += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = -1L
        }
    }

    fun resume() {
        // The guard keeps a resume while running from moving the start time and losing the time
        // already run.
        if (resumedAt < 0) {
            resumedAt = SystemClock.elapsedRealtime()
        }
    }

    /** Whether the active-time clock is stopped. */
    val isPaused: Boolean get() = resumedAt < 0

    /** Resumes or pauses the active-time clock. */
    fun setActive(active: Boolean) {
        if (active) resume() else pause()
    }

    fun addItemTap(item: FeedItem) {
        tapCount += 1
    }

    /** Reports that [ad] was seen while flipping this section. */
    fun trackAdSeen(ad: Ad) {
        // No event is sent until a section is set by the secondary constructor, onSectionEnter or
        // updateDiscoModule.
        val section = section ?: return
        val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.display, section)
        event[UsageEvent.CommonEventData.ad_id] = ad.ad_id
        event[UsageEvent.CommonEventData.ad_type] = ad.ad_type
        event.submit()
    }

    fun submitSectionView(section: Section, navFrom: String) {
        // Pausing folds any running interval into activeTime, and the clock stays stopped until
        // resume or onSectionEnter.
        pause()
        // Example: 3,500 ms active plus 2,000 ms in sub-activities reports 5,500 ms.
        val timeSpent = activeTime + subActivitiesTime
        val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.exit, section)
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.time_spent] = timeSpent
        event[UsageEvent.CommonEventData.flip_count] = flipCount
        event[UsageEvent.CommonEventData.tap_count] = tapCount
        subsection?.let { event[UsageEvent.CommonEventData.referring_section_id] = it.remoteId }
        event.submit()
        for ((parentId, ids) in moduleItemIds) {
            // addRemoteIds writes both maps together, so an id found in one map has its parent in
            // the other.
            val parent = moduleParents[parentId] ?: continue
            UsageEvents.displayItem(section, parent, navFrom, true, false, timeSpent, ids)
        }
        // Clears only the module records; counters and active time stay until the next
        // onSectionEnter.
        reset()
    }

    fun reset() {
        moduleParents.clear()
        moduleItemIds.clear()
    }

    fun addRemoteIds(items: List<FeedItem>, parentItem: FeedItem) {
        // Items under a parent that has no id are not recorded.
        val parentId = parentItem.id ?: return
        moduleParents[parentId] = parentItem
        val ids = moduleItemIds.getOrPut(parentId) { LinkedHashSet() }
        // An item counts by its linked section's remote id, or else by its own id; items with
        // neither are skipped.
        items.mapNotNullTo(ids) { it.section?.remoteid ?: it.id }
    }

    fun updateDiscoModule(items: List<FeedItem>, parentItem: FeedItem, section: Section, displayStyle: String) {
        // Also sets the section, so trackAdSeen can report against it.
        this.section = section
        addRemoteIds(items, parentItem)
    }

    fun recordItemDisplay(section: Section, item: FeedItem, displayStyle: String, type: String, pageNum: Int) {
        UsageEvents.pageboxDisplay(section.remoteId, displayStyle, type, item, pageNum)
    }

    companion object {
        /** Time spent in screens opened from a section, to be added to that section's visit. */
        @JvmField
        val registry = EventBus<SectionTimeSpent>()

        /**
         * Another name for registry; both return the same bus.
         */
        val bus: EventBus<SectionTimeSpent> get() = registry
    }
}
