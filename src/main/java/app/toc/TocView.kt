/*
 * Shows the user's followed sections as a grid of tiles that can be searched, filtered by
 * category, sorted, reordered and opened. The constructor inflates the layout, wires the header,
 * search bar, filter button and RecyclerView, loads the current sections, and on each attach
 * subscribes to section-change events. The full list lives in sections; applyFilters derives
 * sectionsToDisplay from it and pushes the difference to TocAdapter through DiffUtil. Scrolling,
 * list changes and the refresh button call refreshStaleSections, which asks FeedUpdater to reload
 * only the visible tiles plus a small margin that are older than ten minutes or have no toc item.
 * Drags and "move to top" reorder both local lists and then shift the user's stored section
 * positions.
 */
package app.toc

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionSheet
import app.ads2.DebugLogger
import app.ads2.bindToView
import flipboard.activities.FlipboardActivity
import flipboard.gui.ExploreTabPresenter
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.GridSpacingItemDecoration2
import flipboard.gui.MenuPopup
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionLauncher
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.TitlesUpdateTask as SectionsChanged
import flipboard.service.User2 as UserSession2
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import com.jakewharton.rxbinding4.widget.textChanges
import app.melsarix.MelsaRixActions
import reorder.ItemDragCallback
import res.R
import tooltip.Tooltip
import app.android.util.BottomSheetUtil
import app.android.util.ColorUtils
import app.android.util.getDrawableOrThrow
import app.android.util.getThemeDataValue
import app.android.util.observeOnMainThread
import io.reactivex.rxjava3.core.Observable

class TocView(
        private val flipboardActivity: FlipboardActivity,
        private val model: TocModel,
        showHeader: Boolean,
        overrideOnTileClick: ((Section) -> Unit)? = null,
        onBackButtonClicked: (() -> Unit)? = null,
        headerTitleIcon: Drawable? = null,
        showRefreshButton: Boolean = true,
        showOverflowMenu: ((View) -> Unit)? = null,
        showFilterButton: Boolean = true,
        private val showRearrangeHint: Boolean = false,
        private val isReorderingEnabled: Boolean = true,
        private val onDragStateChanged: ((Boolean) -> Unit)? = null,
        private val alwaysAllowUnfollow: Boolean = false,
        private val showCoverStories: Boolean = false,
        private val sectionFilter: (Section) -> Boolean = { true },
        private val numberOfItemsToLoadPerSection: Int = 3,
        private val addHomeActions: Boolean = true,
        private val navFrom: String = "toc"
) : ExploreTabPresenter {

    // Used both as the grid gap and as the furthest distance the filter bar slides up while
    // scrolling.
    private val itemSpacing: Int by ViewBindings.bindDimen(flipboardActivity, R.dimen.toc_item_spacing)

    // Filter button tint when no category filter and no alphabetical sort are active; accentColor
    // is used otherwise.
    @ColorInt
    private val selectedColor: Int = flipboardActivity.getThemeDataValue(R.attr.textSecondary)

    private val accentColor: Int by ViewBindings.bindColor(flipboardActivity, R.color.digital_l3_selected_red)

    // Running vertical offset of the filter bar, always kept in the range from minus itemSpacing
    // to 0 by onScrolled and reset to 0 when applyFilters scrolls to the top.
    private var translationOffset = 0f

    // Optional replacement for the default tile click; when null, onDashboardTap launches the
    // section itself.
    private val onTileClick = overrideOnTileClick
    private val onOverflowClick = showOverflowMenu

    // Number of grid columns, fixed once in init from the screen width and shared by the layout
    // manager and both item decorations.
    private val columnCount: Int

    // The header layout is picked only when showHeader is set; both layouts must contain every id
    // looked up with !! in init, or construction throws.
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(flipboardActivity).inflate(if (showHeader) R.layout.toc_fragment_with_header else R.layout.toc, null)
    private val filterBarContainer: View
    private val searchBar: EditText
    private val filterButton: FLChameleonImageView
    private val recyclerView: RecyclerView
    private val hintAnchor: FrameLayout

    private val adapter = TocAdapter()
    private val layoutManager: GridLayoutManager

    // Every section shown by this view, in user order, after the cover-stories entry is dropped
    // and sectionFilter is applied; reorder operations keep it in step with sectionsToDisplay.
    private val sections = arrayListOf<Section>()
    // The filtered and sorted subset the adapter actually shows; adapter positions index this
    // list.
    private val sectionsToDisplay = arrayListOf<Section>()

    private val logger = DebugLogger.getOrCreate("toc")

    init {
        // Columns are the screen width divided by the column width, rounded down: a 1080 px screen
        // with 400 px columns gives 2. If a column is wider than the screen the result is 0, and a
        // fixed count of 2 on tablets or 4 otherwise is used instead.
        columnCount = (flipboardActivity.resources.displayMetrics.widthPixels /
                flipboardActivity.resources.getDimensionPixelSize(R.dimen.toc_grid_column_width)).let {
                    if (it == 0) {
                        if (FlipboardManager.instance.isTabletMode) {
                            2
                        } else {
                            4
                        }
                    } else {
                        it
                    }
                }

        filterBarContainer = contentView.findViewById(R.id.toc_filter_bar_container)!!
        searchBar = contentView.findViewById(R.id.toc_search_bar)!!
        filterButton = contentView.findViewById(R.id.toc_filter_button)!!
        recyclerView = contentView.findViewById(R.id.toc_recyclerview)!!
        hintAnchor = contentView.findViewById(R.id.toc_frame_layout)!!

        layoutManager = GridLayoutManager(flipboardActivity, columnCount, RecyclerView.VERTICAL, false)

        // Back-button wiring, title icon, refresh button and overflow menu exist only in the
        // header layout, so all of it is skipped when showHeader is false.
        if (showHeader) {
            contentView.findViewById<View>(R.id.toc_fragment_header)!!.let { header ->
                if (onBackButtonClicked != null) {
                    header.visibility = View.VISIBLE
                    header.setOnClickListener { onBackClick(onBackButtonClicked, it) }
                } else {
                    header.visibility = View.GONE
                }
            }
            if (headerTitleIcon != null) {
                // The title icon is tinted to the primary text colour and given square bounds,
                // because compound drawables set this way are drawn at their own bounds.
                val iconDrawable = ColorUtils.tintDrawable(headerTitleIcon, flipboardActivity.getThemeDataValue(R.attr.textPrimary))
                with(flipboardActivity.resources.getDimensionPixelSize(R.dimen.toc_header_icon_size)) {
                    iconDrawable.setBounds(0, 0, this, this)
                }
                contentView.findViewById<TextView>(R.id.toc_fragment_title)!!.apply {
                    setCompoundDrawablesRelative(null, null, iconDrawable, null)
                }
            }
            contentView.findViewById<View>(R.id.refresh_button)!!.let { refreshButton ->
                if (showRefreshButton) {
                    refreshButton.setOnClickListener { onRefreshClicked(it) }
                } else {
                    refreshButton.visibility = View.GONE
                }
            }
            // The overflow button stays in its layout-defined visibility unless a callback is
            // supplied, in which case it is made visible and forwards clicks.
            if (showOverflowMenu != null) {
                contentView.findViewById<View>(R.id.overflow_menu)!!
                        .apply {
                            visibility = View.VISIBLE
                            setOnClickListener { onOverflowClicked(it) }
                        }
            }
        }

        // The search icon gets an explicit colour filter and its intrinsic bounds before being
        // placed at the start of the search field.
        flipboardActivity.getDrawableOrThrow(R.drawable.digital_ic_search_normal).apply {
            colorFilter = ColorUtils.colorFilterFor(flipboardActivity.getThemeDataValue(R.attr.textSecondary))
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }.let {
            searchBar.setCompoundDrawables(it, null, null, null)
        }

        // RxBinding's textChanges also emits the current text on subscribe; debounce waits until
        // typing has paused for 500 ms, so only the last text of a burst reaches
        // onSearchTextChanged.
        searchBar.textChanges()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .doOnNext(this::onSearchTextChanged)
                .subscribe()

        searchBar.setOnTouchListener(this::onSearchTouch)

        // When the button is hidden the filter menu is unreachable, so category and sort stay
        // whatever the model already holds.
        if (showFilterButton) {
            filterButton.setOnClickListener(this::showFilterMenu)
        } else {
            filterButton.visibility = View.GONE
        }

        with(recyclerView) {
            layoutManager = this@TocView.layoutManager

            addItemDecoration(GridSpacingItemDecoration(columnCount,
                    itemSpacing))

            addItemDecoration(GridSpacingItemDecoration2(flipboardActivity, columnCount))

            // The drag callback gets the adapter as its listener, so drags end up in
            // TocAdapter.onItemMoved and onMoveCommitted.
            ItemTouchHelper(ItemDragCallback(this@TocView.adapter, this@TocView.layoutManager, isReorderingEnabled))
                    .attachToRecyclerView(this)

            adapter = this@TocView.adapter

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Each time scrolling stops, the newly visible tiles are checked for
                    // staleness.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        refreshStaleSections(false)
                    }

                    // The keyboard is hidden only on the transition out of idle, not on every
                    // later state change during the same scroll.
                    if (previousState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                        BottomSheetUtil.hideSoftKeyboard(flipboardActivity)
                    }

                    previousState = newState
                }

                // Last scroll state seen, starting at idle so the first drag counts as leaving
                // idle.
                private var previousState = RecyclerView.SCROLL_STATE_IDLE

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dx == 0 && dy == 0) {
                        // This callback is also called when Adapter.notifyDataSetChanged
                        // is called, so if no scrolling is happening, trigger a refresh.
                        refreshStaleSections(false)
                    }

                    // Hide filter bar while scrolling
                    with(filterBarContainer) {
                        // Slides the filter bar up by the scroll amount within its range. With
                        // itemSpacing 16: offset 0 and dy 10 gives -10; another dy 10 gives -20,
                        // clamped to -16; then dy -30 gives 14, clamped to 0.
                        setTranslationY((translationOffset - dy).coerceIn(
                                -itemSpacing.toFloat(), 0f))

                        translationOffset = translationY
                    }
                }
            })
        }

        // Fills the grid from the user's current sections before any event arrives; this runs
        // before the view is attached, so refresh waits for a later layout or scroll callback.
        updateSections(FlipboardManager.instance.user.sections, false)

        // Listen for section changes while this view is attached.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on every attach. throttleLast emits at most one event
                // per 300 ms window, the latest one, so a burst of section changes causes one list
                // rebuild and one refresh.
                UserSession2.eventBus.events()
                        .filter { (it is SectionsChanged) }
                        .bindToView(v)
                        .throttleLast(300L, TimeUnit.MILLISECONDS)
                        .observeOnMainThread()
                        .doOnNext { userHolder ->
                            val sectionsChanged = userHolder as SectionsChanged
                            // titlesChanged is forwarded so DiffUtil rebinds every tile even when
                            // no item moved.
                            updateSections(userHolder.user.sections, sectionsChanged.titlesChanged)
                            refreshStaleSections(false)
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    // Any section whose service is not "flipboard" counts as a social source; among "flipboard"
    // sections, profiles are split from everything else, which counts as a magazine.
    private fun getSectionCategory(section: Section): SectionCategory {
        return when {
            section.serviceName != "flipboard" -> SectionCategory.SOCIAL_SOURCES
            section.isProfile -> SectionCategory.PROFILES
            else -> SectionCategory.MAGAZINES
        }
    }

    private fun onBackClick(onBackButtonClicked: () -> Unit, view: View) {
        onBackButtonClicked()
    }

    private fun onRefreshClicked(it: View) {
        forceRefresh()
    }

    private fun onOverflowClicked(it: View) {
        onOverflowClick?.invoke(it)
    }

    // Search keeps the current category and sort and always returns the list to the top.
    private fun onSearchTextChanged(searchText: CharSequence) {
        applyFilters(model.category, searchText, model.sortOrder, scrollToTop = true)
    }

    // Each action re-runs applyFilters with a single value changed, and the check mark marks the
    // value currently stored in the model.
    private fun showFilterMenu(view: View) {
        ActionSheet.create(flipboardActivity).apply {
            addAction(R.string.explore_filter_by_first_last_name, showSelectedIcon = model.sortOrder == SortOrder.USER_DEFINED) {
                applyFilters(model.category, model.searchText, SortOrder.USER_DEFINED, scrollToTop = true)
            }
            addAction(R.string.explore_filter_by_last_first_name, showSelectedIcon = model.sortOrder == SortOrder.ALPHABETICAL) {
                applyFilters(model.category, model.searchText, SortOrder.ALPHABETICAL, scrollToTop = true)
            }
            addDivider()
            addAction(R.string.explore_filter_category_all, showSelectedIcon = model.category == SectionCategory.ALL) {
                applyFilters(SectionCategory.ALL, model.searchText, model.sortOrder, scrollToTop = true)
            }
            addAction(R.string.explore_filter_category_profiles, showSelectedIcon = model.category == SectionCategory.PROFILES) {
                applyFilters(SectionCategory.PROFILES, model.searchText, model.sortOrder, scrollToTop = true)
            }
            addAction(R.string.explore_filter_category_magazines, showSelectedIcon = model.category == SectionCategory.MAGAZINES) {
                applyFilters(SectionCategory.MAGAZINES, model.searchText, model.sortOrder, scrollToTop = true)
            }
            addAction(R.string.explore_filter_category_social_accounts, showSelectedIcon = model.category == SectionCategory.SOCIAL_SOURCES) {
                applyFilters(SectionCategory.SOCIAL_SOURCES, model.searchText, model.sortOrder, scrollToTop = true)
            }
        }.show()
    }

    // Returning false lets the EditText handle the touch too; this only adds a focus request on
    // press.
    private fun onSearchTouch(view: View, event: MotionEvent): Boolean {
        // If user clicks anywhere within the search bar, focus on the edit text.
        if (event.action == MotionEvent.ACTION_DOWN) {
            searchBar.requestFocus()
        }
        return false
    }

    // An injected tile handler takes priority; otherwise the section opens through SectionLauncher
    // with this view's navFrom.
    private fun onDashboardTap(section: Section, it: View) {
        if (onTileClick != null) {
            onTileClick.invoke(section)
        } else {
            SectionLauncher.fromSection(section).launch(flipboardActivity, navFrom)
        }
    }

    private fun onDashboardLongPress(holder: TocAdapter.TileViewHolder, section: Section, it: View) {
        with(MenuPopup(flipboardActivity, it)) {
            // A tile can move to the top only if it is not already first among the movable
            // entries: index 1 or later normally, index 2 or later when cover stories occupy index
            // 0.
            val movable = isReorderingEnabled &&
                    holder.adapterPosition >= (if (showCoverStories) 2 else 1)
            if (model.canReorder() && movable) {
                // The position is read when the item is tapped rather than when the menu opens, so
                // it reflects the holder's current place. The user index adds one when cover
                // stories are hidden, matching the entry updateSections removed: moving adapter
                // item 3 to 0 shifts user positions 4 to 1.
                addItemById(R.string.move_to_top, clickHandler = {
                    val fromPosition = holder.adapterPosition
                    val toPosition = if (showCoverStories) 1 else 0
                    sections.add(toPosition, sections.removeAt(fromPosition))
                    sectionsToDisplay.add(toPosition, sectionsToDisplay.removeAt(fromPosition))
                    adapter.notifyItemMoved(fromPosition, toPosition)
                    FlipboardManager.instance.user.shiftSectionPositions(
                            if (showCoverStories) fromPosition else fromPosition + 1,
                            if (showCoverStories) toPosition else toPosition + 1,
                            false
                    )
                })
            }
            if (addHomeActions) {
                MelsaRixActions.showSectionMenu(
                    this,
                    flipboardActivity,
                    section,
                    UsageEvent.MethodEventData.overflow_menu,
                    "toc",
                    isSearchResult = false
                )
            }
            // Unfollow is disabled when it would remove the last section besides cover stories,
            // unless alwaysAllowUnfollow is set. With cover stories shown, 2 sections means only
            // one real section remains.
            val enableUnfollow = alwaysAllowUnfollow || (sections.size > if (showCoverStories) 2 else 1)
            addItemById(R.string.unfollow_magazine, enableUnfollow) {
                // The view is not updated here; the list changes when the resulting section-change
                // event reaches the attach subscription.
                FlipboardManager.instance.user.unfollowSection(section, true, null, null, null)
            }
            show()
        }
    }

    // Zeroes the stored update time of every section the manager knows, not only the visible ones,
    // then refreshes the visible range in forced mode.
    fun forceRefresh() {
        FlipboardManager.instance.sections.forEach {
            it.meta.lastUpdateTime = 0L
        }
        refreshStaleSections(force = true)
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    // The navFrom parameter, not the constructor property of the same name, is what gets logged.
    override fun onNavigated(fromSectionId: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
        event.set(UsageEvent.CommonEventData.type, "all")
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        // The hint is scheduled one second after navigation and is bound to hintAnchor; once
        // shown, the stored flag stops it from being scheduled again.
        if (showRearrangeHint) {
            val sharedPrefs = GlobalPrefs.getGlobalSharedPrefs()
            if (!sharedPrefs.getBoolean("has_show_rearrange_hint", false)) {
                Observable.timer(1, TimeUnit.SECONDS)
                        .observeOnMainThread()
                        .doOnNext { showRearrangeHintTip(it) }
                        .bindToView(hintAnchor)
                        .subscribe()
            }
        }
    }

    override fun release() {
    }

    override fun getView(): View {
        return contentView
    }

    // Works on a copy so the caller's list is never changed. Only a leading cover-stories feed is
    // dropped, and only when cover stories are not shown; sectionFilter is applied afterwards.
    private fun updateSections(newSections: List<Section>, titlesChanged: Boolean) {
        val sourceSections = ArrayList(newSections)
        // Remove top coverstories item from user sections
        val firstSection = sourceSections.firstOrNull()
        if (!showCoverStories && firstSection != null && firstSection.isCoverStoriesFeed) {
            sourceSections.removeAt(0)
        }
        sections.clear()
        sections.addAll(sourceSections.filter(sectionFilter))
        // Re-applies the stored filters without scrolling, so an incoming update keeps the user's
        // place.
        applyFilters(model.category, model.searchText, model.sortOrder, false, titlesChanged)
    }

    private fun applyFilters(category: SectionCategory, searchText: CharSequence,
                             sortOrder: SortOrder, scrollToTop: Boolean,
                             titlesChanged: Boolean = false) {
        // Snapshot taken before clearing, because DiffUtil needs the old contents to compute the
        // moves and changes for the adapter.
        val oldItems = sectionsToDisplay.toList()

        sectionsToDisplay.clear()

        // Fast path: with no category, no search text and user order, the display list is a
        // straight copy of sections, so drags and "move to top" act on matching positions in both
        // lists.
        val showAll = category == SectionCategory.ALL && searchText.isBlank()
                && sortOrder == SortOrder.USER_DEFINED
        if (showAll) {
            // No need to filter or sort
            sectionsToDisplay.addAll(sections)
        } else {
            // A lazy sequence so the category filter, search filter and sort run in a single pass
            // when the list is collected.
            var filteredSections = sections.asSequence()

            if (category != SectionCategory.ALL) {
                filteredSections = filteredSections
                        .filter { getSectionCategory(it) == category }
            }

            if (searchText.isNotBlank()) {
                filteredSections = filteredSections
                        .filter { it.displayTitle?.contains(searchText, ignoreCase = true) == true }
            }

            if (sortOrder == SortOrder.ALPHABETICAL) {
                // Sorted by title with nulls first, and stable, so equal titles keep user order.
                filteredSections = filteredSections
                        .sortedBy { it.displayTitle }
            }

            sectionsToDisplay.addAll(filteredSections)
        }

        DiffUtil.calculateDiff(SectionDiffCallback(
                oldItems, sectionsToDisplay, titlesChanged
        )).dispatchUpdatesTo(adapter)

        if (scrollToTop) {
            recyclerView.scrollToPosition(0)
            with(filterBarContainer) {
                translationOffset = 0f
                translationY = translationOffset
            }
        }

        // The model receives true only when no filter, search or sort is in effect, then the new
        // values are stored as the current state for later calls.
        model.setFilterActive(showAll)
        model.category = category
        model.searchText = searchText
        model.sortOrder = sortOrder

        // Search text does not change this tint; only category and sort do.
        filterButton.setDefaultColor(
                if (category == SectionCategory.ALL
                        && sortOrder == SortOrder.USER_DEFINED)
                    selectedColor
                else
                    accentColor
        )
    }

    // Skipped entirely for a local-only user. The range is the visible tiles plus two on each
    // side, clamped to the list: visible 3 to 8 in a list of 10 gives indices 1 to 9.
    private fun refreshStaleSections(force: Boolean) {
        if (FlipboardManager.instance.user.isLocalOnly) {
            return
        }

        val visibleStart = layoutManager.findFirstVisibleItemPosition()
        val visibleEnd = layoutManager.findLastVisibleItemPosition()
        val numberVisible = visibleEnd - visibleStart + 1
        logger.d("Visible indices: [$visibleStart, $visibleEnd] | total: $numberVisible")
        // With an empty grid both visible positions are -1, so numberVisible is 1 rather than 0;
        // the empty case is actually caught below, where refreshEnd becomes lastIndex -1 and
        // indicesToRefresh drops to 0.
        if (numberVisible == 0) {
            return
        }

        // Copied so indices stay valid even if sectionsToDisplay changes while the loop runs.
        val currentSections = ArrayList(sectionsToDisplay)

        // Also refresh a couple of items on either side of the visible range.
        val buffer = 2
        val refreshStart = (visibleStart - buffer).coerceAtLeast(0)
        // Don't go past end of list
        val refreshEnd = (visibleEnd + buffer).coerceAtMost(currentSections.lastIndex)

        logger.d("Attempting to refresh sections at indices: $refreshStart -> $refreshEnd")

        val indicesToRefresh = refreshEnd - refreshStart + 1

        if (indicesToRefresh <= 0) {
            return
        }

        // Map keyed by display index, sized to the range; only its values are passed to
        // FeedUpdater.
        with(ArrayMap<Int, Section>(indicesToRefresh)) {
            val now = System.currentTimeMillis()
            for (i in refreshStart..refreshEnd) {
                val section = currentSections[i]
                val elapsed = now - section.lastUpdateTime2
                // A section is skipped only when both hold: updated at most 600000 ms ago and
                // already has a toc item. A section without one is always reloaded.
                if ((elapsed <= 10 * 60 * 1000L) // Updated within the last 10 minutes
                        && section.getTocItem() != null) {
                    logger.d("Skipping $i : ${section.displayTitle} (updated ${elapsed / 1000f} seconds ago)")
                    continue
                }
                logger.d("Refreshing $i : ${section.displayTitle}")
                put(i, section)
            }

            if (!isEmpty()) {
                // No call is made when every section in range is fresh. force is passed inverted
                // as the second argument.
                FeedUpdater.refreshSectionsDefaults(this.values, !force, false, numberOfItemsToLoadPerSection)
            }
        }
    }

    // The elapsed value from the timer is unused. The flag is written with apply, so it is saved
    // asynchronously after the tooltip is shown.
    private fun showRearrangeHintTip(elapsed: Long) {
        Tooltip.create(flipboardActivity)
                .setText(R.string.toc_hint_rearrange)
                .setDuration(6000L)
                .setCancelOnTouch(true)
                .show(hintAnchor)
        with(GlobalPrefs.getGlobalSharedPrefs().edit()) {
            putBoolean("has_show_rearrange_hint", true)
            apply()
        }
    }

    enum class SectionCategory {
        ALL, PROFILES, MAGAZINES, SOCIAL_SOURCES;
    }

    enum class SortOrder {
        USER_DEFINED, ALPHABETICAL;
    }

    // Holds the filter state between calls; applyFilters reads it for defaults and writes the new
    // values back after each change.
    interface TocModel {
        var category: SectionCategory
        var sortOrder: SortOrder
        var searchText: CharSequence
        /**
         * Gates both dragging and the "move to top" menu item.
         */
        fun canReorder(): Boolean
        fun setFilterActive(active: Boolean)
    }

    // Reads and mutates the outer sections and sectionsToDisplay directly, and acts as the drag
    // listener for the ItemTouchHelper set up in init.
    inner class TocAdapter : RecyclerView.Adapter<TocAdapter.TileViewHolder>(), ItemDragCallback.Listener {

        /**
         * Runs on every hover step of a drag, moving the item one step at a time in both lists and
         * the adapter; the user's stored order is not touched until onMoveCommitted.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val oldPosition = draggedViewHolder.adapterPosition
            val newPosition = hoverOverViewHolder.adapterPosition

            sections.add(newPosition, sections.removeAt(oldPosition))
            sectionsToDisplay.add(newPosition, sectionsToDisplay.removeAt(oldPosition))
            notifyItemMoved(oldPosition, newPosition)
        }

        /**
         * Called once when the drag ends. The same offset as "move to top" turns adapter indices
         * into user indices when the cover-stories entry has been removed.
         */
        override fun onMoveCommitted(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (fromPosition != toPosition) {
                val checkedFromPosition = if (showCoverStories) fromPosition else fromPosition + 1
                val checkedToPosition = if (showCoverStories) toPosition else toPosition + 1
                FlipboardManager.instance.user.shiftSectionPositions(checkedFromPosition, checkedToPosition, false)
            }
        }

        /**
         * Any state other than idle, such as swiping or dragging, is reported as true.
         */
        override fun onDragStateChanged(state: Int) {
            onDragStateChanged?.let {
                val isDragging = state != ItemTouchHelper.ACTION_STATE_IDLE
                it.invoke(isDragging)
            }
        }

        override fun onBindViewHolder(holder: TileViewHolder, position: Int) = holder.bind(position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TocAdapter.TileViewHolder {
            return TileViewHolder(parent)
        }

        override fun isDragEnabled(viewHolder: RecyclerView.ViewHolder): Boolean {
            // When cover stories are shown they sit at index 0 and cannot be dragged.
            return model.canReorder() && (!showCoverStories || viewHolder.adapterPosition > 0)
        }

        override fun getItemCount(): Int = sectionsToDisplay.size

        inner class TileViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(TocTileView(parent.context)) {

            private val tileView: TocTileView = itemView as TocTileView
            private val tileOptions: View = tileView.findViewById(R.id.toc_grid_tile_options)!!

            init {
                // Set once per holder and reads the section at click time, so a recycled holder
                // opens whatever it is currently bound to.
                tileView.setOnClickListener {
                    val section = tileView.section
                    if (section != null) {
                        onDashboardTap(section, it)
                    }
                }
            }

            /**
             * The image is cleared before binding so a recycled tile does not briefly show the
             * previous section's picture. Placeholders cycle by position: position 5 uses entry 1
             * of the four colours.
             */
            fun bind(position: Int) {
                tileView.imageView.clear()
                tileView.setPlaceholderResId(placeholderResIds[position % placeholderResIds.size])
                val curSection = sectionsToDisplay[position]
                tileView.section = curSection
                // Rebound on every bind so the menu acts on this holder's current section.
                tileOptions.setOnClickListener { onDashboardLongPress(this, curSection, it) }

                // Don't show the tile options for cover stories feed
                tileOptions.visibility = if (curSection.isCoverStoriesFeed) View.GONE else View.VISIBLE
            }

            private val placeholderResIds = intArrayOf(
                    R.color.fl_base_grey,
                    R.color.fl_base_red,
                    R.color.fl_base_blue,
                    R.color.fl_nice_blue
            )
        }
    }

    // Items match by remoteId. When titlesChanged is set, every matching item is reported as
    // changed, which forces all visible tiles to rebind.
    private class SectionDiffCallback(private val oldItems: List<Section>,
                                      private val newItems: List<Section>,
                                      private val titlesChanged: Boolean)
        : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // getOrNull keeps an out-of-range index from throwing; it yields null on that side.
            return oldItems.getOrNull(oldItemPosition)?.remoteId == newItems.getOrNull(newItemPosition)?.remoteId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return !titlesChanged && areItemsTheSame(oldItemPosition, newItemPosition)
        }
    }

    companion object
}
