/*
 * Drives a recycler-based section screen and keeps that section's view tracker in a shared
 * per-section store. onCreate must run first: it records the first visible position, wires scroll
 * listeners, puts a new tracker from createSectionAdapter into the store and subscribes to
 * time-spent and load events. After that, setActive resumes or enters the section when it is shown
 * and pauses or submits the view when it is hidden. Scrolling to a far position first jumps close
 * to it, then smooth-scrolls. An undo snackbar lets the user scroll back after a jump to the top.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionViewTracker
import flipboard.service.Section
import app.android.util.observeOnMainThread
import tracking.ViewTracker
import app.ads2.SectionStateStore
import app.ads2.bindToView
import app.ads2.dismissIfShown
import io.reactivex.rxjava3.disposables.Disposable
import resources.R

/**
 * A controller for the view presenting a specific section.
 *
 * @param section The section shown
 * @param model Store for per-section state
 */

abstract class BoardSectionController(protected val section: Section,
                                      protected val model: SectionStateStore,
                                      navFrom: String) : SectionView {
    /**
     * Passed to the tracker as the entry source. onBackground sets it to "background", and
     * toggleSectionState replaces it with the store's selected section when that is not null.
     */
    protected var navFrom: String = navFrom
        private set
    protected var active: Boolean = false
        private set
    protected val disposables = mutableListOf<Disposable>()
    /**
     * Stays -1 until the first layout. After that it is updated only on downward scrolls, so
     * scrolling up leaves the last downward value.
     */
    protected var firstVisiblePosition = -1
        private set
    protected abstract val recyclerView: RecyclerView
    protected abstract val layoutManager: LinearLayoutManager
    abstract val contentView: View
    protected abstract fun createSectionAdapter(): SectionViewTracker
    abstract fun onLoadTriggered()
    private var snackbar: Snackbar? = null

    private fun isSameSection(sectionTimeSpent: SectionTimeSpent): Boolean {
        return sectionTimeSpent.sectionId == section.remoteId
    }

    /**
     * Adds the reported time to the subActivitiesTime of this section's tracker. If the store
     * holds no tracker for the section, nothing happens.
     */
    private fun applyCountDelta(sectionTimeSpent: SectionTimeSpent) {
        val sectionStyle = model.getSectionStyles()[section]
        sectionStyle?.apply {
            subActivitiesTime += sectionTimeSpent.timeSpent
        }
    }

    private fun isFetchTriggered(loadEvent: Section.ItemEvent): Boolean {
        return loadEvent is Section.ItemEvent.Beginning
    }

    private fun dismissSnackbar(loadEvent: Section.ItemEvent) {
        snackbar?.apply { dismissIfShown() }
        snackbar = null
    }

    /**
     * True when the list cannot scroll up any further, meaning it is at the top.
     */
    override fun isFirstPage(): Boolean {
        return !recyclerView.canScrollVertically(-1)
    }

    override fun getCurrentSection(): Section {
        return section
    }

    fun removeScrollListener(scrollListener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(scrollListener)
    }

    fun addScrollListener(scrollListener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(scrollListener)
    }

    override fun scrollToPage(pageIndex: Int) {
        scrollToPosition(pageIndex)
    }

    override fun isNglEnabled(): Boolean {
        return true
    }

    /**
     * "true ==" treats a missing flag as false. If the flag is set, the tracker is paused and the
     * flag cleared. Otherwise the section view is submitted under the current navFrom, and only
     * then is navFrom updated.
     */
    private fun toggleSectionState() {
        if (true == model.getSectionFlags()[section]) {
            model.getSectionStyles()[section]?.pause()
            model.getSectionFlags()[section] = false
        } else {
            model.getSectionStyles()[section]?.submitSectionView(section, navFrom)
            navFrom = model.getSelectedSection() ?: navFrom
        }
    }

    /**
     * Jumps to within 10 items before smooth-scrolling, to keep the animated scroll short. For
     * example, position 0 with the first visible item at 25 jumps to 10, then smooths to 0.
     * Position 50 jumps to 40, then smooths to 50. Position 5 does not jump.
     */
    private fun scrollToPosition(position: Int) {
        val firstVisibleItem = firstVisiblePosition
        if (position == 0 && firstVisibleItem > 10) {
            recyclerView.scrollToPosition(10)
        } else if (position > 10) {
            recyclerView.scrollToPosition(position - 10)
        }

        // Posted so the smooth scroll starts after the list has laid out the jump.
        recyclerView.post {
            scrollRecyclerTo(position)
        }
    }

    private fun showSnackbar(view: View, previousPosition: Int): Snackbar {
        val undoSnackbar = Snackbar.make(view, R.string.undo_snackbar_text, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { scrollToPosition(previousPosition) }
        undoSnackbar.show()
        return undoSnackbar
    }

    private fun scrollRecyclerTo(position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }

    /**
     * Captures the position to undo to before scrolling to the top. It uses the first fully
     * visible item, or the tracked first visible position when no item is fully visible (-1). Any
     * old snackbar is dismissed and dropped before a new one is shown.
     */
    fun setSnackbarVisible(visible: Boolean) {
        var firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (firstCompletelyVisible == -1) {
            firstCompletelyVisible = firstVisiblePosition
        }
        scrollToPosition(0)
        snackbar?.apply { dismissIfShown() }
        snackbar = null
        if (visible)
            snackbar = showSnackbar(contentView, firstCompletelyVisible)
    }

    override fun onVisibilityChanged(visible: Boolean) = setActive(visible, false)

    /**
     * Acts only on an actual change, so repeated calls with the same value do nothing.
     */
    fun setActive(active: Boolean, instant: Boolean) {
        if (this.active != active) {
            this.active = active
            ViewTracker.setTracking(contentView, active)

            if (active) {
                loadSection()
            } else {
                toggleSectionState()
            }
        }
    }

    fun onBackground() {
        navFrom = "background"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        recyclerView.run {
            // If the list is already laid out, the first visible position is read now. Otherwise
            // it is read on the next layout change, and the listener removes itself so it runs
            // only once.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                firstVisiblePosition = this@BoardSectionController.layoutManager.findFirstVisibleItemPosition()
            } else {
                this.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        firstVisiblePosition = this@BoardSectionController.layoutManager.findFirstVisibleItemPosition()
                    }
                })
            }
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Calls onLoadTriggered only when scrolling comes to rest while the controller
                    // is active.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && active) {
                        this@BoardSectionController.onLoadTriggered()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) {
                        firstVisiblePosition = this@BoardSectionController.layoutManager.findFirstVisibleItemPosition()
                    }
                }
            })
        }

        // The tracker must be in the store before the subscriptions below, because
        // applyCountDelta, loadSection and toggleSectionState all look it up there.
        model.getSectionStyles()[section] = createSectionAdapter()
        disposables.add(
            SectionViewTracker.registry.events()
                    .bindToView(recyclerView)
                    .filter(::isSameSection)
                    .doOnNext(::applyCountDelta)
                    .subscribe()
        )
        // Any Beginning load event for this section dismisses the undo snackbar on the main
        // thread.
        disposables.add(
            section.loadEvents.events().bindToView(contentView)
                .filter(::isFetchTriggered)
                .observeOnMainThread()
                .doOnNext(::dismissSnackbar)
                .subscribe()
        )
    }

    /**
     * Drops the snackbar reference without dismissing it, then disposes every subscription made in
     * onCreate.
     */
    override fun onDestroy() {
        snackbar = null
        disposables.forEach { it.dispose() }
    }

    override fun saveState(): Bundle? {
        return null
    }

    /**
     * Resumes a paused tracker, or else reports entering the section with navFrom. Nothing happens
     * if the store has no tracker.
     */
    protected open fun loadSection() {
        val sectionStyle = model.getSectionStyles()[section]
        if (sectionStyle?.isPaused == true) {
            sectionStyle?.resume()
        } else {
            sectionStyle?.onSectionEnter(section, navFrom)
        }
    }
}
