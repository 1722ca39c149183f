/*
 * Builds the view history screen in code: a toolbar, a search field and a RecyclerView stacked in
 * a vertical LinearLayout. Typing in the search field sets searchString and calls load(). load()
 * cancels the previous collection job and starts a new Pager over ViewHistoryPagingSource for the
 * current query. The resulting pages are fed to the adapter from the activity's lifecycle scope.
 * onCreate must call load() before any rows appear, setActive refreshes the list only after a load
 * has started, and onDestroy cancels the running job.
 */
package app.viewhistory

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.ads2.SectionActions
import flipboard.activities.FlipboardActivity
import flipboard.history.ViewHistoryDatabase
import flipboard.service.Section
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** The view history screen: a nav bar that clears the history, and a search box over the paged list of viewed items, newest first. */
class ViewHistoryPresenter(
    private val activity: FlipboardActivity,
    section: Section,
    model: HomeCarouselActivity2,
    navFrom: String
) {
    private val navBar = Toolbar(activity)
    private val searchInput = EditText(activity)
    private val recyclerView = RecyclerView(activity)
    private val layoutManager = LinearLayoutManager(activity)
    private val adapter: ViewHistoryAdapter
    /**
     * Null when the search field is empty or holds only whitespace; load() passes it to the paging
     * source as the filter.
     */
    private var searchString: String? = null
    /**
     * Non-null once load() has run; setActive checks it to tell whether there is a list to
     * refresh.
     */
    private var loadJob: Job? = null
    private var active = false

    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(navBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(searchInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 makes the list take all the height left below the nav bar
        // and the search field.
        addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** Whether a search is shown; reading it while one is shown closes that search, so back leaves the search first. */
    val isSearchActive: Boolean
        get() {
            if (searchString.isNullOrEmpty()) return false
            // Clearing the text fires afterTextChanged, which sets searchString to null and
            // reloads the unfiltered list.
            searchInput.setText("")
            return true
        }

    init {
        // The action handler gets only the activity, section, model, list and navFrom; the adapter
        // uses it for row actions.
        val actionHandler = SectionActions(activity, null, section, null, model, null, recyclerView, null, navFrom, null)
        adapter = ViewHistoryAdapter(actionHandler, layoutManager, section)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        navBar.menu.add(R.string.clear_view_history_title).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setOnMenuItemClickListener {
            ViewHistoryHelper.showClearHistoryDialog(activity, ViewHistoryDatabase.getInstance()) {
                // Submitting empty data empties the list at once, instead of waiting for a new
                // paging load to read the cleared table.
                adapter.submitData(activity.lifecycle, PagingData.empty())
            }
            // Returning true marks the menu click as handled.
            true
        }
        searchInput.setHint(R.string.abc_search_hint)
        searchInput.setSingleLine()
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Trims the text and turns blank text into null: "  cats " becomes "cats", and "
                // " becomes null, so a whitespace-only search shows the full history.
                val query = s?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                // Only a real change of query reloads: adding a trailing space to "cats" still
                // trims to "cats", so nothing happens.
                if (query != searchString) {
                    searchString = query
                    load()
                }
            }
        })
    }

    fun onCreate(savedInstanceState: Bundle?) {
        // The text watcher does not fire for the initial empty field, so this call starts the
        // first, unfiltered load.
        load()
    }

    /** Marks the screen shown or hidden; coming back shows the items viewed in the meantime. */
    fun setActive(active: Boolean, fromLifecycle: Boolean) {
        // True only on a change from hidden to shown, so repeated setActive(true) calls do not
        // refresh twice.
        val becameActive = active && !this.active
        this.active = active
        // Refreshes only when a load has already started and the call comes from the lifecycle;
        // refresh() rereads the database with the same query.
        if (becameActive && loadJob != null && fromLifecycle) {
            adapter.refresh()
        }
    }

    fun onDestroy() {
        loadJob?.cancel()
        loadJob = null
    }

    private fun load() {
        // Cancelling the old job stops its collectLatest, so pages for an old query cannot reach
        // the adapter after the new query's pages.
        loadJob?.cancel()
        // Copied into a local so that every paging source this pager creates uses the query of
        // this load.
        val query = searchString
        val dao = ViewHistoryDatabase.getInstance().viewHistoryDao()
        // Pager calls this factory for each new paging source, for example after
        // adapter.refresh(), so each refresh reads the table again with the same query.
        val pager = Pager(PagingConfig(pageSize = PAGE_SIZE)) { ViewHistoryPagingSource(dao, query) }
        loadJob = activity.lifecycleScope.launch {
            // collectLatest abandons a submitData call that is still running when a newer
            // PagingData arrives.
            pager.flow.collectLatest { adapter.submitData(it) }
        }
    }

    private companion object {
        /**
         * Number of rows requested per page load.
         */
        const val PAGE_SIZE = 20
    }
}
