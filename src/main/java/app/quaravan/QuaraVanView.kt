/*
 * Shows one section, either as a scrolling SectionPageView or as a flipping SectionViewPresenter,
 * and forwards every SectionView call to whichever of the two is active in `delegate`. onCreate
 * asks FeedUpdater to refresh the section. Each list it publishes goes to onUpdateFeedSections,
 * which reads tab links from the first section's sidebar and either binds the subsections bar or
 * loads without tabs. loadSection tears down the previous delegate, builds the new view, wires the
 * scroll, flip, refresh and error listeners, and only then installs it. The same StateHolder is
 * passed to the bar and to every presenter.
 */
package app.quaravan

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import app.ads2.CrashReporter
import app.ads2.SectionStateStore
import app.ads2.ShareUtils
import app.ads2.bindTo
import app.android.util.getColorCompat
import app.android.util.observeOnMainThread
import ki.NglExperiment
import app.feed.item.SectionPageView
import app.res3.R
import rx.ObserverAdapter
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout as PullToRefreshLayout
import flipboard.gui.board.SectionView
import flipboard.gui.section.SectionViewPresenter
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppSettings
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.toolbox.usage.UsageEvent

/**
 * topOffset positions the pull-to-refresh spinner, enablePageFlipOnFirstPage decides when the
 * activity's flipView is the pager, and onFlipOpenStateChanged receives whether the flip is away
 * from the first page.
 */
class QuaraVanView(
        private val activity: FlipboardActivity,
        private val model: SectionStateStore,
        private val section: Section,
        private val navFrom: String,
        private val navFromSection: Section? = null,
        private val navFromItem: FeedItem? = null,
        private val navFromFilter: UsageEvent.Filter? = null,
        private val launchedFromOtherApp: Boolean,
        private val isInHomeCarousel: Boolean,
        private val openSocialCard: Boolean = false,
        private val topOffset: Int,
        private val enablePageFlipOnFirstPage: Boolean,
        private val onFlipOpenStateChanged: ((Boolean) -> Unit)? = null
) : SectionView {

    /**
     * One instance is created per view and handed to the subsections bar and to each presenter
     * built in loadSection, so they all read and write the same parcelable.
     */
    class StateHolder {
        var parcelable: Parcelable? = null
    }

    /**
     * Read once at construction, so isNglEnabled keeps returning this value even if the experiment
     * changes later.
     */
    private val nglEnabled = NglExperiment.isEnabled()
    /**
     * Null until the first loadSection, so until then the forwarding methods do nothing and
     * isFirstPage answers true.
     */
    private var delegate: SectionView? = null
    /**
     * loadSection compares against this with != to choose between rebuilding the delegate and
     * rewinding the existing one to page 0.
     */
    private var currentSection: Section? = null
    /**
     * Kept because setRefreshEnabled can be called before any delegate exists; each new presenter
     * is given this value when installed.
     */
    private var refreshEnabled = false
    /**
     * Stays within [-barHeight, 0]. For example, with a 120 px bar, scrolling down 50 gives -50, a
     * further 100 gives -150 clamped to -120, and scrolling back 30 gives -90.
     */
    private var scrollOffset = 0f

    /**
     * Inflated without a parent, so the root's layout params are not resolved against any
     * container here.
     */
    @SuppressLint("InflateParams")
    val contentView = LayoutInflater.from(activity).inflate(R.layout.section_container, null) as ViewGroup
    private val sectionContainer: ViewGroup = contentView.findViewById(R.id.topic_space_section_container)
    /**
     * The underline is hidden when the view sits in the home carousel.
     */
    private val subsectionsBar = contentView.findViewById<QuaraVanSubsectionsBar>(R.id.topic_space_subsections_bar).apply {
        setShowUnderline(!isInHomeCarousel)
    }
    /**
     * Removed from contentView by hideLoading once the first section update ends.
     */
    private val loadingProgress: ProgressBar = contentView.findViewById(R.id.topic_space_loading)
    private val state = StateHolder()


    init {
        // The extra top margin is applied only inside the home carousel.
        if (isInHomeCarousel) {
            subsectionsBar.layoutParams = (subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = activity.resources.getDimensionPixelSize(R.dimen.quaravan_tab_margin)
            }
        }
        loadingProgress.indeterminateDrawable.setColorFilter(
                activity.getColorCompat(R.color.brand_red), PorterDuff.Mode.SRC_IN)
        // The header starts visible only in the carousel and only for sections holding a remote
        // item; later loads change this.
        subsectionsBar.setHeaderViewVisible(isInHomeCarousel && section.containsRemoteItem())
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Subtracting dy moves the bar up as content scrolls down, and the clamp keeps it
            // between fully shown and fully hidden.
            scrollOffset = (scrollOffset - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            subsectionsBar.translationY = scrollOffset
        }
    }

    /**
     * The property contentView already produces a JVM getter named getContentView, so this
     * function gets a different JVM name to avoid the clash.
     */
    @JvmName("contentViewGroup")
    fun getContentView(): ViewGroup = contentView

    override fun saveState(): Bundle? = delegate?.saveState()

    /**
     * With no delegate yet, the view counts as being on its first page.
     */
    override fun isFirstPage(): Boolean = delegate?.isFirstPage() ?: true

    override fun scrollToPage(pageIndex: Int) {
        delegate?.scrollToPage(pageIndex)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        delegate?.onVisibilityChanged(visible)
    }

    override fun getItems(): List<FeedItem>? = delegate?.getItems()

    /**
     * The value is stored before forwarding so a delegate created later still receives it.
     */
    override fun setRefreshEnabled(enabled: Boolean, animate: Boolean) {
        refreshEnabled = enabled
        delegate?.setRefreshEnabled(enabled, animate)
    }

    override fun refresh() {
        delegate?.refresh()
    }

    override fun isNglEnabled(): Boolean = nglEnabled

    override fun getCurrentSection(): Section? = currentSection

    override fun onCreate(bundle: Bundle?) {
        // Serialized so FeedUpdater can publish from any thread. Each emission is handled on the
        // main thread, and the spinner is hidden when the stream completes or fails.
        val initialSubsectionsSubject = io.reactivex.rxjava3.subjects.PublishSubject.create<List<Section>>().toSerialized()
        initialSubsectionsSubject.bindTo(activity)
                .observeOnMainThread()
                .doOnNext {
                    onUpdateFeedSections(bundle, it)
                }
                .doOnTerminate { hideLoading() }
                .subscribe(ObserverAdapter())

        // A reload is attempted only on a fresh start (no bundle). When FeedUpdater returns false,
        // nothing is expected on the subject, so the section is loaded directly without tabs.
        val requestedReload = bundle == null &&
                FeedUpdater.refreshSectionsDefaults(listOf(section), false, section.shouldFetchRemote(), 0,
                        subject = initialSubsectionsSubject, activity = activity)

        // When restoring, the spinner is hidden at once instead of waiting for a feed update.
        if (bundle != null) {
            loadingProgress.visibility = View.GONE
        }
        if (!requestedReload) {
            loadWithoutSubsections(bundle)
        }
    }

    override fun onDestroy() {
        delegate?.onDestroy()
    }

    /**
     * withParent passes the outer section as parent, useSubtabNav reports "subtab" instead of
     * navFrom, useSectionPage picks the scrolling page over the flipping presenter, and
     * subsections is the tab list handed to the presenter.
     */
    private fun loadSection(sectionToLoad: Section, withParent: Boolean, useSubtabNav: Boolean, useSectionPage: Boolean, bundle: Bundle?, subsections: List<ValidSectionLink>?) {
        val navFromArg = if (useSubtabNav) "subtab" else navFrom
        // Loading the section that is already shown does not rebuild anything; it only returns to
        // page 0 when needed.
        if (currentSection != sectionToLoad) {
            currentSection = sectionToLoad
            // The old view is detached and its refresh disabled before it is destroyed, so it
            // cannot react while being replaced.
            sectionContainer.removeAllViews()
            delegate?.setRefreshEnabled(false, false)
            delegate?.onDestroy()

            lateinit var presenter: SectionView
            lateinit var view: View

            if (useSectionPage) {
                // The bar is slid back to its resting position and the old page's scroll listener
                // is detached, so the offset starts from zero for the new page.
                if (subsectionsBar.isSubsectionBarVisible || subsectionsBar.isHeaderViewVisible) {
                    (delegate as? SectionPageView)?.removeScrollListener(scrollListener)
                    scrollOffset = 0f
                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }
                // The bar's current height is passed in, and selecting a tab reloads with parent,
                // subtab navigation, a section page and the same tab list, after dropping the
                // cached labels for this section.
                val sectionPage = SectionPageView(activity, model, sectionToLoad, navFromArg, launchedFromOtherApp,
                        isInHomeCarousel, subsectionsBar.height, { subsection ->
                    model.getSectionLabels().remove(sectionToLoad)
                    loadSection(FlipboardManager.instance.currentUser.getSectionByLink(subsection), true, true, true,
                            null, subsections)
                }, parentSection = if (withParent) section else null, tabs = subsections, state = state, navFromSection = navFromSection, navFromItem = navFromItem, navFromFilter = navFromFilter)
                // The section page is always created without a saved bundle, unlike the presenter
                // below.
                sectionPage.onCreate(null)
                // The listener is attached only when the bar or header is visible, mirroring the
                // removal above.
                if (subsectionsBar.isSubsectionBarVisible || subsectionsBar.isHeaderViewVisible) {
                    sectionPage.addScrollListener(scrollListener)
                }

                presenter = sectionPage
                view = sectionPage.getContentView()
            } else {
                // The flip and page listeners are removed from the previous presenter's pager
                // before a new pager gets them.
                val sectionViewPresenter = delegate as? SectionViewPresenter
                sectionViewPresenter?.pager?.apply {
                    removeFlipProgressListener(this@QuaraVanView::onFlipProgressChanged)
                    removePageSelectedListener(this@QuaraVanView::onPageSelected)
                }
                // The toolbar shows in the carousel or with a parent, the follow button in the
                // carousel or when logged in, and flip-to-refresh only on tablets for sections
                // that are not single-item.
                val localPresenter = SectionViewPresenter(
                        originalNavFrom = navFromArg,
                        parentSection = if (withParent) section else null,
                        navFromSection = navFromSection,
                        navFromItem = navFromItem,
                        navFromFilter = navFromFilter,
                        showToolbar = isInHomeCarousel || withParent,
                        section = sectionToLoad,
                        subsections = subsections,
                        subsectionsBarState = state,
                        onSubsectionSelected = { subsection: ValidSectionLink ->
                            loadSection(FlipboardManager.instance.currentUser.getSectionByLink(subsection), true, true, false, null, subsections)
                        },
                        followButtonEnabled = isInHomeCarousel || FlipboardManager.instance.currentUser.isLoggedIn(),
                        enableFlipToRefresh = FlipboardManager.instance.isTabletDevice && !sectionToLoad.isSingleItem(),
                        launchedFromOtherApp = launchedFromOtherApp,
                        suppressMagazineCover = false,
                        inHomeCarousel = isInHomeCarousel,
                        openSocialCard = openSocialCard,
                        active = true,
                        getActivity = { activity }
                )
                localPresenter.pager.addFlipProgressListener(this::onFlipProgressChanged)
                localPresenter.pager.addPageSelectedListener(this::onPageSelected)
                localPresenter.pager.setBlockParentTouchesAfterFirstPage(true)
                localPresenter.onCreate(bundle)
                // The activity flips this pager directly when page flips on the first page are
                // allowed; otherwise onPageSelected sets this later.
                if (enablePageFlipOnFirstPage) {
                    activity.flipView = localPresenter.pager
                }

                val pullToRefreshLayout = PullToRefreshLayout(activity)
                // The spinner starts at topOffset and travels by the dimen; for example, topOffset
                // 100 and a 64 px dimen give a travel from 100 to 164.
                pullToRefreshLayout.setProgressViewOffset(false, topOffset, topOffset + activity.resources.getDimensionPixelOffset(R.dimen.swipe_to_refresh_offset))
                pullToRefreshLayout.setColorSchemeResources(R.color.brand_red)
                // A pull is logged as a section reload. If no refresh actually starts, the spinner
                // is stopped here, because no item events will arrive to stop it.
                pullToRefreshLayout.setOnRefreshListener {
                    val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, sectionToLoad)
                    event[UsageEvent.CommonEventData.target_id] = UsageEvent.TargetId.pull_down
                    event.submit()
                    if (!FeedUpdater.refreshSectionDefaults(sectionToLoad, false, sectionToLoad.shouldFetchRemote())) {
                        pullToRefreshLayout.setRefreshing(false)
                    }
                }
                pullToRefreshLayout.addView(localPresenter.contentView)
                // Only non-load-more item events drive the spinner: Beginning shows it, End or
                // Failure hides it. The subscription is tied to the layout.
                sectionToLoad.itemEventBus.events().bindTo(pullToRefreshLayout)
                        .filter { !it.isLoadMore }
                        .observeOnMainThread()
                        .doOnNext {
                            if (it is Section.ItemEvent.Beginning) {
                                pullToRefreshLayout.setRefreshing(true)
                            } else if (it is Section.ItemEvent.End || it is Section.ItemEvent.Failure) {
                                pullToRefreshLayout.setRefreshing(false)
                            }
                        }
                        .subscribe(ObserverAdapter())
                presenter = localPresenter
                view = pullToRefreshLayout
            }

            // Any item failure for the loaded section shows a snackbar on the current view and
            // records the exception when one is attached. It applies to both view kinds.
            sectionToLoad.itemEventBus.events().bindTo(view)
                    .filter { it is Section.ItemEvent.Failure }
                    .map { it as Section.ItemEvent.Failure }
                    .doOnNext { error ->
                        ShareUtils.showSnackbar(view, activity, R.string.generic_error_toast, -1)
                        error.exception?.let { CrashReporter.recordException(it, "Error occurred during feed processing") }
                    }
                    .subscribe(ObserverAdapter())

            // delegate is assigned last, so forwarded calls reach the new presenter only after it
            // is attached and has its refresh state.
            sectionContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            presenter.setRefreshEnabled(refreshEnabled, false)
            delegate = presenter
        } else if (!isFirstPage()) {
            scrollToPage(0)
        }
    }

    private fun loadWithoutSubsections(bundle: Bundle?) {
        // Hides the tab bar. The header shows only when the section both holds a remote item and
        // fetches remotely, and that same flag picks the section page.
        subsectionsBar.setSubsectionBarVisible(false)
        subsectionsBar.setHeaderViewVisible(section.containsRemoteItem() && section.shouldFetchRemote())
        loadSection(section, false, false, section.shouldFetchRemote(), bundle, null)
    }

    private fun onFlipProgressChanged(position: Float, startPage: Int, endPage: Int) {
        // Snap progress that is almost at either end to the end itself
        var progress = position
        // Progress near either end is snapped; for example, 0.0005 becomes 0 and 0.9995 becomes 1.
        if (progress < 0.001) {
            progress = 0f
        } else if (progress > 0.999) {
            progress = 1f
        }
        // When flipping back to page 0, the view counts as open until progress reaches 1. When
        // flipping away from page 0, it counts as open as soon as progress leaves 0.
        if (endPage == 0) {
            onFlipOpenStateChanged?.invoke(progress != 1f)
        } else if (startPage == 0) {
            onFlipOpenStateChanged?.invoke(progress != 0f)
        }
    }

    private fun onUpdateFeedSections(bundle: Bundle?, updateFeedSections: List<Section>) {
        // Tabs come from the first section's first sidebar group whose render hints include type
        // "tabs"; links that fail conversion are dropped.
        val tabs = updateFeedSections.getOrNull(0)?.sidebarGroups?.firstOrNull { it.renderHints.any { it.type == "tabs" } }?.items?.mapNotNull { it.toValidSectionLink() }
        // No tab group, or an empty one, falls back to the plain section.
        if (tabs == null || tabs.isEmpty()) {
            loadWithoutSubsections(bundle)
            return
        }
        // The first tab is the one loaded initially.
        val subsection = tabs[0]
        when {
            // On the NGL path, the carousel binds the tab bar itself, while other placements hide
            // the bar and hand the tabs to the page. Otherwise, a flipping presenter gets the
            // tabs.
            AppSettings.config().forceNglForTopicSpaces || isNglEnabled() -> when {
                isInHomeCarousel -> {
                    subsectionsBar.bindSubsections(tabs, subsection.remoteId, onUserSelectedSubsection = { tab ->
                        loadSection(FlipboardManager.instance.currentUser.getSectionByLink(tab), true, true, true,
                                null, null)
                    }, stateHolder = state)
                    // Deferred until the bar is laid out, because loadSection passes
                    // subsectionsBar.height to the page, and before layout it would be zero.
                    val r = {
                        loadSection(FlipboardManager.instance.currentUser.getSectionByLink(subsection), true, false, true,
                                null, null)
                    }
                    if (ViewCompat.isLaidOut(subsectionsBar) && !subsectionsBar.isLayoutRequested) {
                        r()
                    } else {
                        subsectionsBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                // The listener removes itself so the first tab is loaded once, not
                                // on every later layout.
                                v.removeOnLayoutChangeListener(this)
                                r()
                            }
                        })
                    }
                }
                else -> {
                    subsectionsBar.setSubsectionBarVisible(false)
                    loadSection(FlipboardManager.instance.currentUser.getSectionByLink(subsection), true, false, true,
                            null, tabs)
                }
            }
            else -> {
                subsectionsBar.setSubsectionBarVisible(false)
                subsectionsBar.setHeaderViewVisible(false)
                loadSection(FlipboardManager.instance.currentUser.getSectionByLink(subsection), true, false, false,
                        null, tabs)
            }
        }
    }

    private fun hideLoading() {
        loadingProgress.visibility = View.GONE
        // The spinner is removed from the hierarchy for good, so later updates never show it
        // again.
        contentView.removeView(loadingProgress)
    }

    private fun onPageSelected(pageIndex: Int, userTriggered: Boolean) {
        // A programmatic return to page 0 reports the flip as closed; user-driven selections are
        // left to the flip progress callbacks.
        if (!userTriggered && pageIndex == 0) {
            onFlipOpenStateChanged?.invoke(false)
        }
        // Past the first page, or when first-page flipping is allowed, the activity flips the
        // presenter's pager. Otherwise it gets null, and also when the delegate is a section page.
        if (pageIndex > 0 || enablePageFlipOnFirstPage) {
            activity.flipView = (delegate as? SectionViewPresenter)?.pager
        } else {
            activity.flipView = null
        }
    }
}
