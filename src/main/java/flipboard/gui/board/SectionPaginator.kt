package flipboard.gui.board

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import features.HashFeature as BoardCreationConfig

import app.android.util.getThemeBoolean
import app.android.util.observeOnMainThread
import lifecycle.LifecycleEvent
import ki.NglExperiment
import app.res3.ColorRes
import res.DimenRes
import app.res3.StringRes
import app.quaravan.QuaraVanView
import app.ads2.CrashReporter
import app.ads2.FlipLog
import app.ads2.SectionStateStore
import app.ads2.bindToActivity

import flipboard.activities.FlipboardActivity
import flipboard.gui.ViewBindings
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section

import java.util.Locale
import java.util.concurrent.TimeUnit

private val carouselLog: FlipLog = FlipLog.getOrCreate("home_carousel")

/**
 * The adapter for the Home Carousel ViewPager.
 *
 * The Cover Stories feed is always the first page and the board creation page is always the last.
 * Pages that were removed are reported as POSITION_NONE and pages that kept their index as
 * POSITION_UNCHANGED, so the ViewPager recreates page views where needed.
 *
 * @param slidingTitleLayout Reference to the sliding title layout. This adapter sets itself as
 * its elements during initialization
 * @param model Passed on to every section page
 */
class SectionPaginator(
    private val activity: FlipboardActivity,
    private val model: SectionStateStore,
    private val viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    private val onCreateBoardClickListener: (TopicInfo) -> Unit,
    private val onFlipOpenStateChanged: (Boolean) -> Unit
) : PagerAdapter(),
    ViewPager.OnPageChangeListener,
    SlidingTitleLayout.TitleElements
{
    /** The board creation page, while it is instantiated */
    var creationPage: BoardCreatorView? = null
        private set

    /** The current position of the pager. */
    var currentPosition = 0
        private set

    /** Has a non-empty section list been set yet? */
    private var sectionsLoaded = false

    /** If we need to refresh the items when sections load? */
    private var pendingRefresh = false

    /** Are we currently scrolled into viewing the flipboard pages */
    private var flipOpen = false

    /** The current pages. */
    private var pages: List<CarouselItem> = emptyList()

    /** Part of the top offset passed to each section page */
    private val coverStoriesOffset = ViewBindings.bindDimen(activity, DimenRes.cover_stories_offset)

    /** Part of the top offset passed to each section page */
    private val maxTitleOffset = ViewBindings.bindDimen(activity, DimenRes.max_title_offset)

    /** Cache the current section remote ids */
    private var sectionRemoteIds: List<String> = emptyList()

    /** State to restore in the [instantiateItem] callback for the page at the paired position. */
    private var pendingState: Pair<Int, Bundle>? = null

    init {
        // give the sliding title layout a way to get pager info
        slidingTitleLayout.setPager(viewPager)
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)

        // set up a default cover.
        setSections(emptyList())

        // Title changes are filtered to the current sections, and bursts are debounced to one
        // relayout per 200 ms on the main thread. The subscription is tied to the activity.
        sectionTitleBus.events()
            .filter { hasRemoteId(it) }
            .debounce(200L, TimeUnit.MILLISECONDS)
            .observeOnMainThread()
            .doOnNext { relayoutTitles(it) }
            .bindToActivity(activity)
            .subscribe()

        // firstElement ends the subscription after the first DESTROY event, so the page views are
        // destroyed once.
        activity.lifecycleEvents()
            .filter { isDestroyEvent(it) }
            .doOnNext { onActivityDestroy(it) }
            .firstElement()
            .subscribe()
    }

    private fun getMaxTitleOffset(): Int {
        return maxTitleOffset.value.toInt()
    }

    private fun getCoverStoriesOffset(): Int {
        return coverStoriesOffset.value.toInt()
    }

    /** Refresh the sections of flip refreshing pages that were last updated more than 15 minutes ago */
    private fun updateStaleSections() {
        // Only pages with an instantiated view are checked, because pages without one have a null
        // sectionView. NGL pages are skipped. 900000 ms is 15 minutes.
        val staleSections = pages.asSequence()
            .mapNotNull { (it as? CarouselItem.SectionItem)?.sectionView }
            .filter { page -> !page.isNglEnabled() }
            .mapNotNull { it.getCurrentSection() }
            .filter { section -> System.currentTimeMillis() - section.lastUpdateTime2 > 900000L }
            .toList()
        if (staleSections.isNotEmpty()) {
            // The refresh is posted to the view's queue, so it runs later on the main thread
            // rather than inside the calling code.
            viewPager.post { refreshSections(staleSections) }
        }
    }

    /** Refresh a list of sections */
    private fun refreshSections(sectionsToUpdate : List<Section>) {
        FeedUpdater.refreshSectionsDefaults(sectionsToUpdate, true, false)
    }

    private fun hasRemoteId(section: TocSection) : Boolean {
        return section.remoteid in sectionRemoteIds
    }

    private fun relayoutTitles(section: TocSection) {
        slidingTitleLayout.setElements(this)
    }

    private fun isDestroyEvent(event: LifecycleEvent): Boolean {
        return event == LifecycleEvent.DESTROY
    }

    private fun onActivityDestroy(event : LifecycleEvent) {
        destroyPageViews()
    }

    /** Returns null when there is no section page at the index */
    fun getPageViewAt(index: Int) : SectionView? = (pages.getOrNull(index) as? CarouselItem.SectionItem)?.sectionView

    /** True when the flip page is in view.*/
    fun isFlipOpen(): Boolean {
        return flipOpen
    }

    // This is true only for lastIndex, which is the creation page. isWide and isHidden depend on
    // it.
    fun isCurrentPage(pageIndex: Int): Boolean {
        return pageIndex == lastIndex
    }

    /** Destroys the views of all section pages. */
    fun destroyPageViews() {
        for (page in pages) {
            if (page is CarouselItem.SectionItem) {
                page.sectionView?.onDestroy() ?: continue
            }
        }
    }

    /**
     * Refreshes stale sections.
     * If we have sections, we refresh immediately.
     * If not, we will wait for the list to load before checking the state.
     */
    fun requestStaleRefresh() {
        if (sectionsLoaded) updateStaleSections()
        else pendingRefresh = true
    }

    /** Tells the current page whether the carousel is on screen. */
    fun setVisible(visible: Boolean) {
        // When no view is instantiated at the current position, nothing is notified.
        getPageViewAt(currentPosition)?.onVisibilityChanged(visible)
    }

    /** Stores the open state and applies it to the refresh state of the current page */
    fun setFlipOpenState(value: Boolean) {
        flipOpen = value
        getPageViewAt(currentPosition)?.setRefreshEnabled(value, false)
    }

    fun setSections(sectionList: List<Section>) {
        if (carouselLog.isEnabled) {
            Log.d(
                if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                "[setFavorites] ${sectionList.map { it.title }}"
            )
        }

        // Cover Stories is at 0, each section takes the current size as its index, and the
        // creation item ends up last. For example, 3 sections give indices 0 to 4 and count 5.
        // With an empty list there are only 2 pages: cover at 0 and creation at 1.
        val newList = buildList(sectionList.size + 3) { // add some padding to save us from resizing
            // first the cover stories feed
            add(CarouselItem.SectionItem(0, FlipboardManager.instance.user.coverStories))

            // then all the sections
            sectionList.forEach {
                add(CarouselItem.SectionItem(size, it))
            }

            // Only titles from sections in this list pass the filter on sectionTitleBus.
            this@SectionPaginator.sectionRemoteIds = sectionList.map { it.remoteId }

            // then the carousel creator feed
            add(CarouselItem.CreationItem(size))
        }
        this@SectionPaginator.pages = newList

        if (carouselLog.isEnabled) {
            Log.d(
                if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                "               -> $newList"
            )
        }

        slidingTitleLayout.setElements(this)
        notifyDataSetChanged()

        // An empty list, which is also what init passes, leaves sectionsLoaded false. A pending
        // stale refresh then waits for the first non-empty list.
        if (sectionList.isNotEmpty()) {
            if (pendingRefresh) {
                // The flag is cleared before refreshing, so a later call of setSections does not
                // refresh twice.
                pendingRefresh = false
                updateStaleSections()
            }
            sectionsLoaded = true
        }
    }

    fun setPendingState(state: Pair<Int, Bundle>?) {
        this.pendingState = state
    }

    fun getElementCount(): Int {
        return getCount()
    }

    override fun getCount(): Int {
        return pages.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = (obj as View).apply {
            clearAnimation()
        }
        container.removeView(view)

        val page = view.tag
        if (carouselLog.isEnabled) {
            Log.d(
                if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                "[destroyItem] $page : DESTROYED (was at $position)"
            )
        }

        when {
            page is CarouselItem.CreationItem -> {
                creationPage = null
            }
            page is CarouselItem.SectionItem -> {
                // When the current page is destroyed, the flip state is reported as closed and the
                // activity no longer references the page's view.
                if (page.position == currentPosition) {
                    onFlipOpenStateChanged.invoke(false)
                    activity.setFlipView(null)
                }

                page.sectionView?.onDestroy()
                // With the view cleared, getPageViewAt falls back to null for this page until it
                // is instantiated again.
                page.sectionView = null
            }
        }

        // This drops children that are still animating out, so a removed page view does not stay
        // drawn.
        container.clearDisappearingChildren()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        val layout = when (page) {
            is CarouselItem.CreationItem -> {
                val boardCreatorView = BoardCreatorView(activity, onCreateBoardClickListener)
                FrameLayout(container.context).also {
                    // The tag is the CarouselItem that getItemPosition and destroyItem read back
                    // from the view.
                    it.tag = page
                    it.addView(boardCreatorView.contentView)
                    container.addView(it)
                    creationPage = boardCreatorView
                }
            }
            is CarouselItem.SectionItem -> {
                // The saved state is used once, only by the page at its paired position. It is
                // then cleared so that a later instantiation starts fresh.
                val savedState = pendingState?.takeIf { it.first == position }?.also {
                    setPendingState(null)
                }?.second
                val sectionView = QuaraVanView(
                    activity, model, page.section, "home_carousel",
                    launchedFromOtherApp = false,
                    isInHomeCarousel = true,
                    topOffset = getCoverStoriesOffset() + getMaxTitleOffset(),
                    enablePageFlipOnFirstPage = false,
                    onFlipOpenStateChanged = onFlipOpenStateChanged)

                sectionView.onCreate(savedState)
                page.sectionView = sectionView
                sectionView.getContentView().also {
                    // The tag is the CarouselItem that getItemPosition and destroyItem read back
                    // from the view.
                    it.tag = page
                    container.addView(it)
                }.also {
                    // On first instantiation, set the correct enabled state
                    if (position == currentPosition) {
                        // A view created for the current page never received the last
                        // setFlipOpenState call, so its refresh state is applied here.
                        sectionView.setRefreshEnabled(isFlipOpen(), false)
                    }
                }
            }
        }

        if (carouselLog.isEnabled) {
            Log.d(
                if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                "[instantiateItem] $page : NEW (added at $position)"
            )
        }
        return layout
    }

    override fun getItemPosition(obj: Any): Int {
        val page = (obj as View).tag as CarouselItem

        return when (page) {
            is CarouselItem.CreationItem -> {
                // the creation page should always be in the last index.
                val lastIndex = this.lastIndex
                // The creation item keeps its position from the list it was built with. When
                // sections are added or removed, the last index shifts, so the item is moved there
                // instead of being recreated.
                if (page.position != lastIndex) {
                    if (carouselLog.isEnabled) {
                        Log.d(
                            if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                            "[getItemPosition] $page : ${page.position} -> $lastIndex"
                        )
                    }
                    page.position = lastIndex
                    lastIndex
                } else {
                    if (carouselLog.isEnabled) {
                        Log.d(
                            if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                            "[getItemPosition] $page : UNCHANGED"
                        )
                    }
                    POSITION_UNCHANGED
                }
            }
            is CarouselItem.SectionItem -> {
                // the index of the item may have changed since the list was last set.
                val newIndex = indexOfSection(page.section.remoteId, logErrorIfNotFound = false)
                // The section is no longer in the list, so the ViewPager destroys this page.
                // Passing logErrorIfNotFound = false keeps a normal removal from being reported as
                // a crash.
                if (newIndex == POSITION_NONE) {
                    if (carouselLog.isEnabled) {
                        Log.d(
                            if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                            "[getItemPosition] $page : REMOVED"
                        )
                    }
                    POSITION_NONE
                } else if (page.sectionView?.isNglEnabled() != NglExperiment.isEnabled()) {
                    // The page view was created with a different NGL setting, so it is
                    // destroyed and recreated
                    if (carouselLog.isEnabled) {
                        Log.d(
                            if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                            "[getItemPosition] $page : REMOVED (disposing page view because NGL setting was modified)"
                        )
                    }
                    POSITION_NONE
                } else {
                    // Move the section view of this page onto the list item now at its index
                    // if that is a different item
                    val newSectionView = (pages[newIndex] as CarouselItem.SectionItem)
                    // setSections builds fresh SectionItem objects with no view, while the
                    // ViewPager still holds the old item as the view's tag. Moving the view across
                    // keeps getPageViewAt and destroyPageViews working on the live view after a
                    // list change.
                    if (newSectionView !== page) newSectionView.sectionView = page.sectionView

                    // page.position is updated here so that a later check of the current page in
                    // destroyItem compares against the index the page really has now.
                    if (page.position != newIndex) {
                        if (carouselLog.isEnabled) {
                            Log.d(
                                if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                                "[getItemPosition] $page : ${page.position} -> $newIndex"
                            )
                        }
                        page.position = newIndex
                        newIndex
                    } else {
                        if (carouselLog.isEnabled) {
                            Log.d(
                                if (carouselLog == FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + carouselLog.name,
                                "[getItemPosition] $page : UNCHANGED"
                            )
                        }
                        POSITION_UNCHANGED
                    }
                }
            }
        }
    }

    override fun isWide(position: Int): Boolean = isCurrentPage(position)

    override fun isHidden(position: Int): Boolean = FlipboardManager.instance.isTopicLocaleSupported() && isCurrentPage(position)

    override fun getTitle(position: Int): CharSequence {
        return when (val page = pages[position]) {
            is CarouselItem.CreationItem -> {
                FlipboardManager.instance.appContext.getString(
                    when {
                        FlipboardManager.instance.isTopicLocaleSupported() && BoardCreationConfig.useVariantTitle() -> StringRes.board_creation_title_variant
                        FlipboardManager.instance.isTopicLocaleSupported() -> StringRes.board_creation_title_alternate
                        else -> StringRes.board_creation_title
                    }
                )
            }
            is CarouselItem.SectionItem -> {
                val section = page.section
                when {
                    // Cover Stories falls back to a string resource. Other sections are uppercased
                    // in the default locale, or shown as "…" when the title is null.
                    section.isCoverStories() -> section.title ?: FlipboardManager.instance.appContext.getString(StringRes.today_feed_title)
                    else         -> section.title?.uppercase(Locale.getDefault()) ?: "…"
                }
            }
        }
    }

    override fun getImage(position: Int): Image? {
        return when (val page = pages[position]) {
            is CarouselItem.SectionItem -> {
                val darkMode = activity.getThemeBoolean(ColorRes.dark_theme)
                page.section.meta.run {
                    // The light logo is chosen when the theme is dark, and the dark logo
                    // otherwise.
                    val image = if (darkMode) mastheadLogoLight else mastheadLogoDark
                    image
                }
            }
            is CarouselItem.CreationItem -> null
        }
    }

    override fun getFallbackImage(position: Int): Image? {
        return when (val page = pages[position]) {
            is CarouselItem.SectionItem -> {
                 page.section.meta.mastHeadAvatarLight
            }
            is CarouselItem.CreationItem -> null
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // Worked example with lastIndex 4: at position 3 and offset 0.5, amountScrolledIn is 3.5.
        // That makes scrollAmount 0.5 and progressToEnd 0.5. Both values stay at 0 until the pager
        // passes the second to last page, then reach 1 on the last page.
        val amountScrolledIn = position + positionOffset

        // the elements only scroll into view past the second to last page
        val splitAbsoluteIndex = lastIndex - 1.0F
        val scrollAmount = if (amountScrolledIn > splitAbsoluteIndex) amountScrolledIn - splitAbsoluteIndex else 0.0F

        slidingTitleLayout.applyScrollState(
            scrollAmount,
            creationPage?.getInputScale() ?: 1.0F,
            creationPage?.getInputTranslation() ?: 0.0F
        )

        onScrollPositionChanged(scrollAmount)

        // targetPage minus lastIndex equals amountScrolledIn minus splitAbsoluteIndex. So
        // progressToEnd is scrollAmount clamped to the range 0 to 1.
        val targetPage = amountScrolledIn + 1.0F

        // progressToEnd is the scroll progress towards the last page, clamped between 0 and 1
        val progressToEnd = (targetPage - lastIndex).coerceIn(0.0F, 1.0F)
        creationPage?.setScrollProgress(progressToEnd)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    /** The last index in the viewpager. */
    val lastIndex: Int
        get() = count - 1

    fun getCurrentFeedItems(): List<FeedItem>? {
        return getPageViewAt(currentPosition)?.getItems()
    }

    fun getPageTrackingName(position: Int): String {
        return when (pages[position]) {
            is CarouselItem.CreationItem -> "home_carousel_board_creation"
            is CarouselItem.SectionItem -> "home_carousel_section"
        }
    }

    /** Search the list for the section.
     * @return POSITION_NONE when the section was not found, correlating to the return of [getItemPosition]*/
    fun indexOfSection(sectionId: String, logErrorIfNotFound : Boolean = true): Int {
        // The creation item never matches. The first matching section wins.
        pages.forEachIndexed { position, item ->
            if (item is CarouselItem.SectionItem && item.section.matchesRemoteId(sectionId)) return position
        }
        if (logErrorIfNotFound) {
            CrashReporter.recordException(
                RuntimeException("Section not found in Home Carousel"),
                "Looking for section: $sectionId,\n" +
                        "Current pages in adapter: $pages,\n" +
                        "Current pages in model: ${FavoritesManager.getFavoriteSections()}")
        }
        return POSITION_NONE
    }

    fun getSectionAt(position: Int): Section? {
        // An index outside 0 until count throws here, as it does in getTitle, getImage and
        // getPageTrackingName.
        val currentPage = pages[position]
        return if (currentPage is CarouselItem.SectionItem) {
            currentPage.section
        } else {
            null
        }
    }
}
