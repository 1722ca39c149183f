/*
 * Builds and submits search usage events, and holds a relay for search state events. Each submit
 * method creates a UsageEvent in the search category with its own action, sets fields from its
 * arguments and submits it. The receive path also labels and stops an optional performance trace.
 * The events relay and the searchTypeNames map are shared state for callers, and nothing in this
 * object publishes to the relay.
 */
package app.search.items

import com.google.firebase.perf.metrics.Trace
import events.EventBus as EventRelay
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent

object SearchTracker {
    sealed class SearchEvent {
        class SearchLoadingEvent: SearchEvent()
        class SearchIdleEvent: SearchEvent()
        class SearchResultsEvent(val searchResultItems: List<SearchResultItem>, val query: String): SearchEvent()
    }
    /**
     * Typed relay for loading, idle and results events; publishers and subscribers live outside
     * this object.
     */
    val events = EventRelay<SearchEvent>()

    /**
     * Maps the three feed type constants to lowercase labels; a lookup of any other type returns
     * null.
     */
    val searchTypeNames = hashMapOf(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
    )

    fun submitEnterBarEvent() {
        UsageEvent.create(
                UsageEvent.EventAction.enter_bar,
                UsageEvent.EventCategory.search).submit()
    }

    /**
     * Fills every receive field from the arguments and submits the event. Then, only if a trace is
     * given, it copies five attributes onto the trace and stops it; numbers are turned into
     * strings because trace attributes take strings.
     */
    fun submitReceiveEvent(searchTerm: String, userInput: String, numberItems: Int, searchType: String, topResultOffered: Int, navFrom: String, timeSpent: Long, success: Int, trace: Trace?) {
        val event = UsageEvent.create(UsageEvent.EventAction.receive,
                UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.number_items, numberItems)
        event.set(UsageEvent.CommonEventData.item_type, searchType)
        event.set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        event.set(UsageEvent.CommonEventData.success, success)

        event.submit()
        if (trace != null) {
            trace.putAttribute("search_term", searchTerm)
            trace.putAttribute("search_type", searchType)
            trace.putAttribute("number_items", "$numberItems")
            trace.putAttribute("nav_from", navFrom)
            trace.putAttribute("success", "$success")
            // The trace ends here, so callers pass one that is already running and must not reuse
            // it afterwards.
            trace.stop()
        }
    }

    /**
     * searchTerm and userInput may be null and are passed to the event unchanged.
     */
    fun submitInteractEvent(searchTerm: String?, userInput: String?, type: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.interact,
                UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.type, type)
        event.submit()
    }

    /**
     * The type and section id come from the clicked item, while itemId is a separate argument.
     */
    fun submitNavigateEvent(searchTerm: String, userInput: String, itemId: Int, item: SearchResultItem, topResultSelected: Int, navFrom: String, timeSpent: Long) {
        val event = UsageEvent.create(UsageEvent.EventAction.navigate,
                UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.type, item.feedType)
        event.set(UsageEvent.CommonEventData.item_id, itemId)
        event.set(UsageEvent.CommonEventData.section_id, item.remoteid)
        event.set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        event.submit()
    }
}
