/*
 * Builds its layout in code and drives it from the query box: text changes are debounced, trimmed
 * and deduplicated before search runs, and each search replaces the previous request. Results and
 * errors are accepted only if their query still matches the current one. They are then flattened
 * into header, result and see-more rows for SearchResultsAdapter, whose row adapters call back
 * into the public methods here. items mirrors what the adapter shows, so positions from those
 * callbacks can be checked. Callers must call release when done, or the text subscription and any
 * request keep running.
 */
package app.search.items

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.android.util.observeOnMainThread
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.section.SectionLauncher
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/** The search screen: a query box above results grouped by category; a picker hands the chosen result to [onSectionSelected]. */
class SearchView2(
    private val activity: FlipboardActivity,
    startingSearch: String?,
    private val isPicker: Boolean,
    private val onSectionSelected: ((Section) -> Unit)?
) {
    private val searchInput = EditText(activity)
    private val resultsView = RecyclerView(activity)
    private val adapter = SearchResultsAdapter(
        SeeMoreSearchAdapter(this),
        SeeMoreNavigateAdapter(this),
        SeeMoreSocialAdapter(this),
        ItemClickAdapter(this),
        SocialMoreItemAdapter(this),
        EndOfListAdapter(this)
    )
    /**
     * Kept equal to the adapter's rows so that callbacks passing a position can check what sits
     * there.
     */
    private var items: List<SearchListItem> = emptyList()
    /**
     * The latest query sent; late responses for older queries are dropped by comparing against it.
     */
    private var query: String = ""
    private var queryStartedAt = 0L
    /**
     * Only one request runs at a time; each new search or see-more disposes the previous one.
     */
    private var request: Disposable? = null
    private var queryChanges: Disposable? = null

    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(searchInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 lets the results fill whatever space the query box leaves.
        addView(resultsView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        searchInput.setHint(R.string.abc_search_hint)
        searchInput.setSingleLine()
        resultsView.layoutManager = LinearLayoutManager(activity)
        resultsView.adapter = adapter
        if (!startingSearch.isNullOrBlank()) {
            searchInput.setText(startingSearch)
            searchInput.setSelection(startingSearch.length)
        }
        // skipInitialValue keeps the box's current text, including startingSearch, from firing
        // here; that search runs directly below instead. The 300 ms debounce waits for typing to
        // pause, and distinctUntilChanged drops edits that trim to the last query, such as an
        // added trailing space.
        searchInput.textChanges()
            .skipInitialValue()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { it.toString().trim() }
            .distinctUntilChanged()
            .observeOnMainThread()
            .subscribe { search(it) }
            .let { queryChanges = it }
        // The enter-bar event is sent once per view, before any search.
        SearchTracker.submitEnterBarEvent()
        if (!startingSearch.isNullOrBlank()) {
            search(startingSearch.trim())
        }
    }

    private fun search(newQuery: String) {
        // Cancels the earlier request so its response cannot overwrite the rows for this query.
        request?.dispose()
        query = newQuery
        // An empty query clears the list and reports idle without calling the server.
        if (newQuery.isEmpty()) {
            showItems(emptyList())
            SearchTracker.events.post(SearchTracker.SearchEvent.SearchIdleEvent())
            return
        }
        queryStartedAt = System.currentTimeMillis()
        showItems(listOf(SearchLoadingItem()))
        SearchTracker.events.post(SearchTracker.SearchEvent.SearchLoadingEvent())
        // newQuery is captured in both callbacks so onResults and onSearchFailed can tell stale
        // responses apart.
        request = FlipboardManager.instance.flapClient.searchSections(newQuery)
            .observeOnMainThread()
            .subscribe({ categories -> onResults(newQuery, categories) }, { onSearchFailed(newQuery) })
    }

    private fun onResults(forQuery: String, categories: List<SearchResultCategory>) {
        // Drops results for a query the user has already changed away from.
        if (forQuery != query) return
        val results = categories.flatMap { it.searchResultItems.orEmpty() }
        // Each result remembers the query that found it.
        results.forEach { it.searchTerm = forQuery }
        // Categories are returned but none has results: the empty row is shown, since toListItems
        // would produce no rows at all.
        showItems(if (results.isEmpty()) listOf(SearchEmptyItem()) else toListItems(categories, forQuery))
        SearchTracker.events.post(SearchTracker.SearchEvent.SearchResultsEvent(results, forQuery))
        // Reports the result count, a 1 or 0 flag for whether anything came back, and the
        // milliseconds since the search started.
        SearchTracker.submitReceiveEvent(
            forQuery, searchInput.text.toString(), results.size, "all", if (results.isEmpty()) 0 else 1,
            activity.getNavFrom() ?: "search", System.currentTimeMillis() - queryStartedAt, 1, null
        )
    }

    private fun onSearchFailed(forQuery: String) {
        if (forQuery != query) return
        showItems(listOf(SearchErrorItem()))
        SearchTracker.events.post(SearchTracker.SearchEvent.SearchIdleEvent())
        SearchTracker.submitReceiveEvent(
            forQuery, searchInput.text.toString(), 0, "all", 0,
            activity.getNavFrom() ?: "search", System.currentTimeMillis() - queryStartedAt, 0, null
        )
    }

    private fun toListItems(categories: List<SearchResultCategory>, forQuery: String): List<SearchListItem> {
        val listItems = mutableListOf<SearchListItem>()
        // Categories without results are skipped before indexing, so the second argument of each
        // header is false only for the first category shown.
        categories.filter { !it.searchResultItems.isNullOrEmpty() }.forEachIndexed { index, category ->
            val results = category.searchResultItems.orEmpty()
            // The name falls back to the first result's feed type, then to an empty string.
            val categoryName = category.category ?: results.first().feedType ?: ""
            val title = results.first().categoryTitle ?: categoryName
            listItems.add(SearchSectionHeaderItem(title, index > 0))
            // Example: a category with 5 results shows 3 rows and then a see-more row; one with
            // exactly 3 gets no see-more row.
            results.take(SHOWN_PER_CATEGORY).forEach { listItems.add(toListItem(it)) }
            if (results.size > SHOWN_PER_CATEGORY) {
                listItems.add(SearchSeeMoreItem(categoryName, title, forQuery, false))
            }
        }
        return listItems
    }

    /**
     * Magazines and topics get their own row types; every other feed type is shown as a top hit.
     */
    private fun toListItem(result: SearchResultItem): SearchListItem = when (result.feedType) {
        SearchResultItem.FEED_TYPE_MAGAZINE -> SearchSingleResultItem(result)
        SearchResultItem.FEED_TYPE_TOPIC -> SearchTopicTagItem(result)
        else -> SearchTopHitItem(result)
    }

    private fun showItems(newItems: List<SearchListItem>) {
        items = newItems
        adapter.setItems(newItems)
    }

    /** Replaces the "see more" row at [position] with every further result of [category] for [moreResult]. */
    fun seeMoreSearch(category: String, moreResult: String, position: Int) {
        SearchTracker.submitInteractEvent(query, searchInput.text.toString(), "see_more_$category")
        // Disposing here also cancels a main search still in flight, whose rows then never arrive.
        request?.dispose()
        // drop skips the first SHOWN_PER_CATEGORY results, the ones already shown above the
        // see-more row.
        request = FlipboardManager.instance.flapClient.searchSectionsSeeMore(moreResult, category)
            .observeOnMainThread()
            .subscribe({ categories ->
                val more = categories.filter { it.category == null || it.category == category }
                    .flatMap { it.searchResultItems.orEmpty() }
                    .drop(SHOWN_PER_CATEGORY)
                    .map { toListItem(it) }
                // The list may have changed while the request ran, so rows are replaced only if a
                // see-more row still sits at that position.
                if (position < items.size && items[position] is SearchSeeMoreItem) {
                    // replaceItemAt returns the adapter's new rows, which are kept in items so
                    // later positions stay valid.
                    items = adapter.replaceItemAt(more, position)
                }
            }, { onSearchFailed(query) })
    }

    /** Shows only the results of [category] for the current query. */
    fun seeMoreNavigate(category: String) {
        SearchTracker.submitInteractEvent(query, searchInput.text.toString(), "navigate_$category")
        // Captured so the failure callback reports the query this request was made for, even if
        // the box changes meanwhile.
        val forQuery = query
        request?.dispose()
        // The whole list is replaced, so every other category disappears while this one loads.
        showItems(listOf(SearchLoadingItem()))
        request = FlipboardManager.instance.flapClient.searchSectionsSeeMore(forQuery, category)
            .observeOnMainThread()
            .subscribe({ categories ->
                val results = categories.flatMap { it.searchResultItems.orEmpty() }
                showItems(if (results.isEmpty()) listOf(SearchEmptyItem()) else results.map { toListItem(it) })
            }, { onSearchFailed(forQuery) })
    }

    /** Expands the social "see more" row at [position], whose category is kept by the row itself. */
    fun seeMoreSocial(moreResult: String, position: Int) {
        // A position that is out of range or not a see-more row is ignored.
        val moreItem = items.getOrNull(position) as? SearchSeeMoreItem ?: return
        seeMoreSearch(moreItem.category, moreResult, position)
    }

    /** Records that the user asked for more results from the social [service]. */
    fun handleOnSocialMoreItemClicked(service: String) {
        SearchTracker.submitInteractEvent(query, searchInput.text.toString(), service)
    }

    /** Opens the clicked result, or hands it to the picker's listener. */
    fun handleOnItemClicked(position: Int, item: SearchResultItem) {
        // Passes 1 when the position is 0 or 1 and 0 otherwise, along with the time since the
        // search started.
        SearchTracker.submitNavigateEvent(
            query, searchInput.text.toString(), position, item, if (position <= 1) 1 else 0,
            activity.getNavFrom() ?: "search", System.currentTimeMillis() - queryStartedAt
        )
        val listener = onSectionSelected
        // A picker without a listener falls back to opening the section, as a normal search does.
        if (isPicker && listener != null) {
            listener(Section(item))
        } else {
            SectionLauncher.fromSearchResultItem(item).open(activity, "search")
        }
    }

    /** Stops listening to the query box and drops any request in flight. */
    fun release() {
        // Neither subscription is disposed anywhere else in this class.
        queryChanges?.dispose()
        request?.dispose()
    }

    /** All results of a query arrive in one response, so reaching the end of the list has nothing more to load. */
    fun reachEndOfList() = Unit

    companion object {
        /**
         * Rows shown per category before a see-more row is added.
         */
        private const val SHOWN_PER_CATEGORY = 3
    }
}
