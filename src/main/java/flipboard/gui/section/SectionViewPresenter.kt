/*
 * Runs one section's paged view. It builds a flip pager: horizontal with a scrubber on tablets, or
 * a lone vertical pager on phones. It then creates a SectionPaginator that pushes page groups into
 * the SectionViewAdapter, which onCreate installs on the pager. Clicks, toolbar menu items,
 * pull-to-refresh and undo-refresh snackbars are handled here. Section view tracking is opened and
 * closed in pairs through an atomic flag, driven by visibility, activity lifecycle and app
 * foreground events. Every stream subscribed in onCreate goes into one list that onDestroy
 * disposes.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.jakewharton.rxbinding4.view.attaches
import com.google.android.material.snackbar.Snackbar
import app.android.util.ForegroundTracker as AppStateHelper
import app.android.util.getColorCompat
import app.android.util.observeOnIo
import app.android.util.observeOnMainThread
import app.community.JoinGroupPrompt
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SectionNavigation
import flipboard.gui.board.SectionView
import flipboard.gui.section.item.ModuleContainerView
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.UserService
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.ActivityFetcher
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceDialogs
import flipboard.service.User2 as UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import app.ads2.CrashReporter
import app.ads2.FlipLog as Logger
import app.ads2.ShareUtils
import app.ads2.SocialHelper
import app.ads2.bindToView
import app.ads2.dismissIfShown
import app.ads2.findActivity
import lifecycle.LifecycleEvent
import io.reactivex.rxjava3.disposables.Disposable
import resources.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.raldatec.SearchFragment
import app.quaravan.QuaraVanView as SubsectionsBar
import app.usage.UsageEvents
import tracking.setActive
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Logger named "section"; in this file it is read only by onClick, to report clicks it cannot
 * handle.
 */
private val sectionLog: Logger = Logger.getInstance("section")

/**
 * getActivity must return an activity while the presenter is constructed, or init throws. The same
 * callback is re-read later, so each later use copes with null by doing nothing.
 */
class SectionViewPresenter(
    private val originalNavFrom: String,
    private val parentSection: Section? = null,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    navFromFilter: UsageEvent.Filter? = null,
    private val showToolbar: Boolean,
    private val section: Section,
    private val subsections: List<ValidSectionLink>? = null,
    private val subsectionsBarState: SubsectionsBar.StateHolder? = null,
    private val onSubsectionSelected: ((validSectionLink: ValidSectionLink) -> Unit)? = null,
    private val followButtonEnabled: Boolean,
    private val enableFlipToRefresh: Boolean,
    private val launchedFromOtherApp: Boolean,
    suppressMagazineCover: Boolean,
    private val inHomeCarousel: Boolean = false,
    private val openSocialCard: Boolean = false,
    private var active: Boolean,
    private val getActivity: () -> FlipboardActivity?,
) : SectionView, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    // The undo-refresh snackbar on offer, if any. It is cleared on a new refresh, when a section
    // fetch begins, and in onDestroy.
    private var snackbar: Snackbar? = null
    // Disposables owned by this presenter. They are added in onCreate and disposed and cleared in
    // onDestroy.
    private val subscriptions = ArrayList<Disposable>()
    private var refreshPending: Boolean = false
    // Gates refresh(); menu refresh and the pull-to-refresh click path do not check it.
    private var refreshEnabled: Boolean = true

    // Set while a section view is being tracked.
    private val visibilityFlag = AtomicBoolean(false)

    // Null until onCreate. The paginator callback and the scrubber's right-label click use safe
    // calls, so they do nothing before the adapter exists.
    private var pagerAdapter: SectionViewAdapter? = null
    private val paginator: SectionPaginator
    private val flipView: FlipView
    // Same FlipView instance as flipView, exposed publicly.
    val pager: FlipView
    // Null on phones, so every scrubber update is a safe call.
    private val scrubber: SectionScrubber?
    val contentView: View

    // Collects flip, tap and time counts for this section view; the usage tracker handed to both
    // the paginator and the adapter.
    private val sectionState = SectionViewTracker(
        fromHomeCarousel = inHomeCarousel,
        subsection = parentSection,
        navFromSection = navFromSection,
        navFromItem = navFromItem,
        navFromFilter = navFromFilter
    )

    private val currentSection: Section
        // JvmName keeps this getter from clashing on the JVM with the getCurrentSection() override
        // below, which would otherwise have the same signature.
        @JvmName("shownSection") get() {
            return section
        }

    // navFrom reported when the current section view ends; replaced afterwards by the next navFrom.
    private var navFrom: String = originalNavFrom

    // Stored in a field so onDestroy can remove the same listener instance it added.
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateFlipViewSize() }

    // Held as one function object because each ::onPageStateChanged expression makes a new one,
    // and removePageStateListener in onDestroy needs the instance that was added.
    private val pageStateListener: (FlipView.ScrollState) -> Unit = ::onPageStateChanged

    private fun onPageStateChanged(state: FlipView.ScrollState) {
        // Reports a landing only once the flip settles, not on every intermediate scroll state.
        if (state == FlipView.ScrollState.IDLE) {
            flipView.currentPageIndex.run {
                paginator.onPageLanded(this)
            }
        }
    }

    init {
        val activity = getActivity() ?: throw IllegalStateException("Activity must not be null when creating SectionViewPresenter")

        val view: View
        val viewPager: FlipView
        // Tablets inflate a layout holding both the pager and a scrubber; phones use a bare
        // FlipView as the whole content view.
        if (FlipboardManager.instance.isTabletDevice) {
            view = View.inflate(activity, R.layout.section_view_with_scrubber, null)
            viewPager = view.findViewById(R.id.section_view_flipview)
            val scrubber = view.findViewById<SectionScrubber>(R.id.section_scrubber)
            this.scrubber = scrubber
            viewPager.orientation = FlipView.Orientation.HORIZONTAL
            // Keeps the scrubber position in step with the selected page.
            viewPager.addPageSelectedListener { newPageIndex, _ -> this.scrubber?.setPosition(newPageIndex) }

            // When on a tablet we have additional scrubber navigation elements.
            scrubber.setScrubberListener(FlipScrubberListener(viewPager))
            scrubber.setLeftLabelClick { viewPager.setCurrentPage(0, true) }
            scrubber.setRightLabelClick {
                // Jumps to the last page, count - 1; with 12 pages that is index 11. Before
                // onCreate sets the adapter this does nothing.
                pagerAdapter?.let { viewPager.setCurrentPage(it.count - 1, true) }
            }
        } else {
            this.scrubber = null
            viewPager = FlipView(activity)
            viewPager.orientation = FlipView.Orientation.VERTICAL
            viewPager.setId(R.id.section_view_vertical_flipview)
            view = viewPager
        }
        this.contentView = view

        // The paginator owns page building. Its notifyChanged hands each new group list to the
        // adapter, and is dropped while the adapter is still null.
        this.paginator = SectionPaginator(
            section = section,
            notifyChanged = { pagerAdapter?.groups = it },
            suppressCover = suppressMagazineCover,
            getActivity = getActivity,
            inHomeCarousel = inHomeCarousel,
            usageTracker = sectionState,
            originalNavFrom = originalNavFrom,
            openSocialCard = openSocialCard
        )

        // Only for the cover stories feed in the home carousel. The filter runs before take(1), so
        // trace attributes are added on the first attach at which the favorite cover comes first,
        // and at most once.
        if (inHomeCarousel && section.isCoverStoriesFeed) {
            // Record that cover stories content was seen, once the pager is attached.
            viewPager.attaches()
                .filter { paginator.hasFavoriteCoverFirst() }
                .subscribeOn(AndroidSchedulers.mainThread())
                .take(1)
                .doOnEach {
                    HomeCarouselActivity.addTraceAttributes {
                        putAttribute("content_source", paginator.source)
                        putAttribute("ui_type", "Bottom Nav")
                        putAttribute("favorite_count", FavoritesManager.countDynamicFeeds().toString())
                    }
                }
                .subscribe()
        }

        viewPager.setOffscreenPageLimit(2)
        this.flipView = viewPager

        this.pager = this.flipView
        this.pager.addPageStateListener(pageStateListener)
        // Each page selection feeds the paginator, bumps the tracker's flip count and logs the
        // page with the paginator's page list.
        this.pager.addPageSelectedListener { newPageIndex, _ ->
            paginator.onPageSelected(newPageIndex)
            sectionState.flipCount += 1
            ActivityFetcher.logPageSelected(newPageIndex, paginator.pages)

            // once we see some true content, remove the prompt
            if (newPageIndex == 1 && section.getItems().firstOrNull { !it.isSectionCover } != null) {
                // dismissPromptIfPresent acts only for community sections, so other sections pass
                // through unchanged.
                dismissPromptIfPresent(viewPager.findActivity(), section)
            }
        }
    }

    // Returns null when the paginator has no regular pages, so nothing is restored for an empty
    // section. Otherwise it stores the paginator state and the current page index, which onCreate
    // reads back under the same keys.
    override fun saveState(): Bundle? {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_${section.remoteId}")
        return if (!paginator.hasRegularPages()) {
            null
        } else Bundle().apply {
            putBundle("paginator", paginator.saveState())
            putInt("section_page_index", flipView.currentPageIndex)
        }
    }

    // Renamed on the JVM because the contentView property already generates a getContentView()
    // getter; the same applies to pagerOf below.
    @JvmName("contentViewOf")
    fun getContentView(): View = contentView

    // Uses <= 0 so that a negative index before any page is set also counts as the first page.
    override fun isFirstPage(): Boolean = pager.currentPageIndex <= 0

    @JvmName("pagerOf")
    fun getPager(): FlipView = pager

    fun isRefreshPending(): Boolean {
        return refreshPending
    }

    override fun getCurrentSection(): Section = currentSection

    override fun scrollToPage(i: Int) {
        pager.setCurrentPage(i, true)
    }

    // The index is read from pager.currentIndex before jumping to page 0, so the undo action
    // returns there. For example, refreshing on page 4 shows page 0, and Undo flips back to 4. Any
    // earlier snackbar is dismissed first, so only one undo is ever live.
    fun showUndoRefresh(reloadPrevious: Boolean = true) {
        val currentPageIndex = pager.currentIndex
        pager.setCurrentPage(0, true)
        // Dismiss active undo refresh snackbar
        snackbar?.dismissIfShown()
        snackbar = null
        if (reloadPrevious) {
            snackbar = makeUndoSnackbar(pager, currentPageIndex)
        }
    }

    // Null before onCreate creates the adapter, and also when the current page index is past the
    // end of the groups list.
    override fun getItems(): List<FeedItem>? {
        val groups = pagerAdapter?.groups ?: return null
        return groups.getOrNull(pager.currentPageIndex)?.items
    }

    // Tracking changes only when the state actually flips, so a repeated call does not begin or
    // end a second section view. The ticker is updated on every call.
    fun setActive(active: Boolean, endSectionTracking: Boolean) {
        if (this.active != active) {
            this.active = active
            contentView.setActive(active)

            // When endSectionTracking is set, section tracking is left as it is.
            if (!endSectionTracking) {
                if (active) {
                    resumeSectionTracking()
                } else {
                    pauseSectionTracking()
                }
            }
        }
        paginator.ticker.setActive(active)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        setActive(visible, false)
    }

    // Only the flag is stored; animate has no effect here.
    override fun setRefreshEnabled(enabled: Boolean, animate: Boolean) {
        refreshEnabled = enabled
    }

    // Undo is offered only when the user was past the first page, since on page 0 there is nowhere
    // to return to.
    override fun refresh() {
        if (refreshEnabled) {
            FeedUpdater.refreshSection(section, false, false)
            showUndoRefresh(pager.currentPageIndex > 0)
        }
    }

    override fun isNglEnabled(): Boolean = false

    // end SectionView

    private fun dismissPromptIfPresent(activity: FlipboardActivity, section: Section) {
        // Dismisses the join prompt dialog by its tag, allowing state loss, and only for community
        // sections.
        if (section.isCommunity()) {
            (activity.supportFragmentManager.findFragmentByTag("join_group_prompt") as? DialogFragment)?.dismissAllowingStateLoss()
        }
    }

    // Snackbar action flips the given pager back to previousPageIndex with animation.
    private fun makeUndoSnackbar(pager: FlipView, previousPageIndex: Int): Snackbar {
        val undoSnackbar = Snackbar.make(pager, R.string.undo_snackbar_text, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { pager.setCurrentPage(previousPageIndex, true) }
        undoSnackbar.show()
        return undoSnackbar
    }

    override fun onClick(view: View) {
        // Clicks that arrive while a touch is still in progress are ignored.
        if (FlipboardManager.instance.isTouchingScreen) {
            return
        }
        // Item views carry their FeedItem in the tag. A missing tag or a section cover is logged
        // and otherwise ignored.
        val item = view.tag as FeedItem?
        // If normal story, open item detail page
        if (item == null || item.isSectionCover) {
            val log = sectionLog
            if (log.isEnabled) {
                // The main logger logs under the bare tag; any other logger appends its name,
                // giving "tag: section" here.
                Log.d(
                    if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                    "View had a null tag or item is section cover, can't handle click"
                )
            }
            return
        }
        val itemSection = section
        val activity = getActivity() ?: return
        // Stops silently when the item cannot be turned into a valid item.
        val validItem = item.toValidItem() ?: return
        // Ad spacing passed along so the opened item knows how many pages were shown since the
        // last ad.
        val pageNum = paginator.adManager.getPagesShownSinceLastAd()

        // A module container opens as round-up carousel position 0 with navFrom "story_roundup";
        // any other view uses "layout" and no carousel position.
        val isModuleContainer = view is ModuleContainerView
        SectionItemOpener.openItem(
            item = validItem,
            section = itemSection,
            pagesSinceLastAd = pageNum,
            positionInRoundUpCarousel = if (isModuleContainer) 0 else null,
            activity = activity,
            wasPreselected = false,
            viewToAnimateFrom = view,
            navFrom = if (isModuleContainer) "story_roundup" else "layout"
        )

        // The tap is counted both in the paginator ticker and in the section tracker.
        paginator.ticker.addItemTap(item)
        sectionState.tapCount += 1

        // Mark the group's flint ad as seen.
        item.parentGroup?.flintAd?.let { flintAd -> AdManager.seenAds.markSeen(flintAd) }

        // Report the click to the native ad of the storyboard, or else of its group.
        val adItem = if (item.isSponsoredStoryboard) item else item.parentGroup
        // A sponsored storyboard reports its own click; any other item reports through its parent
        // group, and nothing happens if neither has a native ad.
        adItem?.dfpNativeCustomTemplateAd?.performClick("collection")
    }

    // Order matters here. The adapter is assigned before paginator.initialize, so groups the
    // paginator publishes during restore reach it through notifyChanged. The pager gets the
    // adapter before the saved page index is applied.
    override fun onCreate(bundle: Bundle?) {
        val onRefreshClick = View.OnClickListener { onRefreshClick() }
        val openSwitcherListener = View.OnClickListener { openSectionSwitcher() }
        val activity = getActivity() ?: return
        // The presenter itself serves as both the item click listener and the toolbar menu
        // listener. Horizontal page changes inside the adapter also count as flips.
        val pagerAdapter = SectionViewAdapter(
            activity = activity,
            section = section,
            parentSection = parentSection,
            subsections = subsections,
            subsectionsBarState = subsectionsBarState,
            onSubsectionSelected = onSubsectionSelected,
            onClickListener = this,
            onMenuItemClickListener = this,
            onUpClickListener = View.OnClickListener { getActivity()?.onBackPressed() },
            mastheadClickListener = openSwitcherListener,
            onHorizontalPageChange = {
                sectionState.flipCount += 1
            },
            navFrom = navFrom,
            hasToolbar = showToolbar,
            followButtonEnabled = followButtonEnabled,
            launchedFromOtherApp = launchedFromOtherApp,
            sectionViewUsageTracker = sectionState,
            inHomeCarousel = inHomeCarousel,
            sectionPageDestroyed = { groupToRemove -> paginator.removeAdAfterFlippingAway(groupToRemove) }
        )
        this.pagerAdapter = pagerAdapter

        // A breadcrumb is added only when paginator state is actually being restored.
        val restoredBundle = bundle?.getBundle("paginator")
        if (restoredBundle != null) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_${section.remoteId}")
        }
        paginator.initialize(restoredBundle)

        pager.setAdapter(pagerAdapter)

        if (bundle != null) {
            val pagePositionFromSavedState = bundle.getInt("section_page_index")

            // The saved index is used only if it is within the adapter. For example, index 5 with
            // 3 pages is not applied; it is recorded as a non-fatal exception and the pager stays
            // where the adapter put it.
            if (pagerAdapter.count > pagePositionFromSavedState && pagePositionFromSavedState >= 0) {
                flipView.setCurrentPageIndex(pagePositionFromSavedState)
            } else {
                CrashReporter.recordException(IllegalStateException("Restored page index doesn't exist"),
                    "Index was $pagePositionFromSavedState, but adapter size was ${pagerAdapter.count}")
            }
        }

        // Flip-to-refresh adds a pull view whose listener calls back into this presenter.
        if (enableFlipToRefresh) {
            val layoutInflater = LayoutInflater.from(activity)
            val topPage = layoutInflater
                .inflate(R.layout.pull_to_refresh_page, pager, false) as PullToRefreshPage
            pager.setPullToRefreshView(topPage, PullToRefreshListener(topPage, this))
        }

        // When the sync manager mode is "disabled", a text page with pull and release labels
        // becomes the top view. Otherwise a plain view with the section background color fills
        // that space.
        if (FlipboardManager.instance.syncManager.mode == "disabled") {
            val layoutInflater = LayoutInflater.from(activity)
            val topPage = layoutInflater
                .inflate(R.layout.pull_to_refresh_text_page, pager, false) as PullToRefreshPage
            topPage.stateNotOverFlipTextId = R.string.pull_to_refresh_pull
            topPage.stateOverFlipTextId = R.string.pull_to_refresh_release
            pager.setTopView(topPage, PullToRefreshStateListener(topPage, this))
        } else {
            val view = View(activity)
            view.setBackgroundColor(getColorCompat(activity, R.color.section_background))
            pager.setTopView(view, null)
        }

        // Updates scrubber labels on tablet.
        scrubber?.setNumberOfPages(pagerAdapter.count)

        // When the adapter changes, update the page count.
        pagerAdapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(pagerAdapter.count)
            }
        })

        // Every layout pass re-sends the pager size to the paginator through updateFlipViewSize.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener)

        // Pause and resume the section view when the app moves between background and foreground.
        subscriptions.add(
            AppStateHelper.events.observeOnIo()
                .doOnNext {
                    onAppStateChanged(it)
                }
                .subscribe()
        )

        // A presenter created active starts tracking at once, since setActive acts only on
        // changes.
        if (active) {
            resumeSectionTracking()
            contentView.setActive(active)
        }

        // Activity pause and resume are forwarded to the tracker's own timers.
        subscriptions.add(activity.lifecycle().doOnNext { onLifecycleEvent(it) }.subscribe())

        // Only time-spent events for this section's remote id are added to the tracker's
        // sub-activity time.
        subscriptions.add(
            SectionViewTracker.bus.events()
                .filter { matchesSectionId(it) }
                .doOnNext {
                    onSectionCounterChanged(it)
                }
                .subscribe()
        )

        // Hidden-item events for the current user are used to drop hidden groups from the
        // paginator.
        subscriptions.add(
            FlipboardManager.instance.getCurrentUser().feedEvents.asObservable()
                .doOnNext {
                    onGroupUpdated(it)
                }
                .subscribe()
        )

        // Bound to the content view and filtered to deletions. onSectionChanged then shows a
        // snackbar only when the deleted section is this one.
        subscriptions.add(
            Section.sectionEventsBus.asObservable().bindToView(contentView)
                .filter {
                    isSectionDeleted(it)
                }
                .doOnNext {
                    onSectionChanged(activity, it)
                }
                .subscribe()
        )

        // Any fetch that starts for this section clears a pending undo snackbar on the main
        // thread.
        subscriptions.add(
            section.getLoadEvents().asObservable().bindToView(contentView)
                .filter { isFetchTriggered(it) }
                .observeOnMainThread().doOnNext {
                    onFetchEvent(it)
                }
                .subscribe()
        )
    }

    // Releases the paginator, both pager listeners and all subscriptions. A section view still
    // being tracked is ended so it is submitted.
    override fun onDestroy() {
        snackbar = null
        paginator.destroy()
        pager.getViewTreeObserver()?.removeOnGlobalLayoutListener(globalLayoutListener)
        pager.removePageStateListener(pageStateListener)
        subscriptions.forEach { it.dispose() }
        subscriptions.clear()

        if (this.resumed) {
            pauseSectionTracking()
        }
    }

    // Returns false only for unknown ids. Branches without their own return fall through to the
    // final return true.
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_refresh -> {
                FeedUpdater.refreshSection(section, false, false)
                // Refresh from the menu jumps to page 0 without offering undo.
                showUndoRefresh(false)

                return true
            }

            R.id.menu_share -> {
                getActivity()?.also { SocialHelper.shareSectionUrl(it, section, "layout") }
                return true
            }

            R.id.menu_compose -> {
                UsageEvents.magazineTapFlip(section.feedType, "flip_compose").submit()
                getActivity()?.let { activity ->
                    var userService: UserService? = null
                    // For communities, the checks run in order: membership, then a private
                    // profile, then an unconfirmed email. The first one that fails shows its
                    // dialog and stops the compose.
                    if (section.isCommunity()) {
                        val user = FlipboardManager.instance.getCurrentUser()
                        userService = user.findAccount("flipboard")?.userService
                        if (!section.meta.isMember) {
                            JoinGroupPrompt.showJoinPrompt(activity, section, "flip_compose")
                            return true
                        } else if (user.privateProfile) {
                            ServiceDialogs.instance.showMakeProfilePublicDialog(activity, "post")
                            return true
                        } else if (userService != null && !userService.confirmedEmail) {
                            ServiceDialogs.instance.showEmailDialog(activity, section.remoteId, section.displayTitle, userService.email,
                                "post", "flip_compose")
                            return true
                        }
                    }

                    // Opens the profile section link for a result and refreshes the section only
                    // when the result is RESULT_OK.
                    ActivityIntents.startForResult(
                        activity,
                        section.meta.profileSectionLink,
                        section.remoteId,
                        20035
                    ) { _, resultCode, _ ->
                        if (resultCode == Activity.RESULT_OK) {
                            FeedUpdater.refreshSection(section, false, false)
                        }
                    }
                }
                return true
            }

            R.id.menu_search -> {
                getActivity()?.let {
                    SearchFragment.newInstance(null).show(it, "search")
                }
            }

            R.id.menu_follow -> {
                val user = FlipboardManager.instance.getCurrentUser()
                // Inside a subsection, follow adds the parent section rather than the subsection.
                user.addSection(parentSection ?: section, true, true, "layout", null, null)
                return true
            }

            R.id.menu_overflow -> {
                getActivity()?.let { activity ->
                    MagazineActions.showMagazineMenu(
                        activity,
                        section,
                        UsageEvent.MethodEventData.overflow_menu,
                        "layout")
                }
            }

            R.id.menu_remove_contributor -> {
                getActivity()?.let {
                    confirmRemoveContributor(it, section)
                }
            }

            R.id.menu_block -> {
                getActivity()?.let { SocialHelper.toggleSectionBlock(section, activity = it) }
            }

            R.id.menu_report -> {
                getActivity()?.let {
                    section.userId?.let { userid ->
                        SocialHelper.UserReports.showReportUserDialog(it, userid, section.meta.authorUsername, section)
                    }
                }
            }

            R.id.menu_mute_profile -> {
                getActivity()?.let {
                    section.meta.profileSectionLink?.also { link ->
                        SocialHelper.showMuteProfileDialog(it, link)
                    }
                }
            }

            R.id.menu_density -> {
                getActivity()?.let {
                    it.startActivity(Intent(it, SettingsDensityActivity::class.java).apply {
                        putExtra("extra_section_id", section.remoteId)
                    })
                }
            }
            else -> return false
        }
        return true
    }

    fun onSectionIdle() { }

    // Marks the presenter resumed and the paginator entered, then opens a section view.
    private fun resumeSectionTracking() {
        resumed = true
        paginator.entered = true
        beginSectionView()
    }

    // Closes the section view and resets the next navFrom to the one the presenter was created
    // with.
    private fun pauseSectionTracking() {
        paginator.entered = false
        resumed = false
        endSectionView(originalNavFrom)
    }

    // Submits only if a view was open, so repeated ends are no-ops. The closing view reports the
    // current navFrom, and the next view then reports nextNavFrom. For example, going to the
    // background submits with the current navFrom, and the view begun on return reports
    // "background".
    private fun endSectionView(nextNavFrom: String) {
        if (visibilityFlag.compareAndSet(true, false)) {
            sectionState.submitSectionView(section, navFrom)
            navFrom = nextNavFrom
        }
    }

    // compareAndSet lets at most one section view be open at a time, however many callers try to
    // begin one.
    private fun beginSectionView() {
        if (visibilityFlag.compareAndSet(false, true)) {
            sectionState.onSectionEnter(section, navFrom)
        }
    }

    // Cover stories have no switcher. Communities open their member list, and other sections open
    // the fast switcher with their subsections.
    private fun openSectionSwitcher() {
        if (section.isCoverStories()) {
            return
        }
        getActivity()?.let {
            if (section.isCommunity()) {
                SectionNavigation.openViewAllMembers(it, section, "fast_section_switcher")
            } else {
                FastSectionSwitcher(it, section, parentSection, subsections, onSubsectionSelected).show()
            }
        }
    }

    private fun updateFlipViewSize() {
        // Keeps the paginator's carousel size matched to the pager's current width and height.
        paginator.setCarouselSize(flipView.width, flipView.height)
    }

    // True between resumeSectionTracking and pauseSectionTracking. It gates app foreground
    // handling and the final pause in onDestroy.
    private var resumed = false

    // Events
    private fun onAppStateChanged(event: AppStateHelper.ActivityEvent) {
        // App start and stop events only open or close views while tracking is resumed, so an
        // inactive presenter ignores them.
        if (resumed) {
            if (event is AppStateHelper.ActivityEvent.ActivityStarted) {
                // Back in the foreground: start a new section view.
                beginSectionView()
            } else if (event is AppStateHelper.ActivityEvent.ActivityStopped) {
                // Moved to the background: end the section view.
                endSectionView("background")
            }
        }
    }

    private fun onLifecycleEvent(event: LifecycleEvent?) {
        when (event) {
            LifecycleEvent.PAUSE -> sectionState.pause()
            LifecycleEvent.RESUME -> sectionState.resume()
            else -> {/* noop */}
        }
    }

    // Matches on remote id, not on Section identity.
    private fun matchesSectionId(event: SectionTimeSpent): Boolean {
        return event.sectionId == section.remoteId
    }

    private fun onSectionCounterChanged(event: SectionTimeSpent) {
        sectionState.subActivitiesTime += event.timeSpent
    }

    // Only hidden items that are groups and have an id are removed, as franchises, from the
    // paginator.
    private fun onGroupUpdated(event: UserSession.FeedEvent) {
        if (event is UserSession.ItemHiddenEvent) {
            event.item.takeIf { it.isGroup }?.id?.let {
                paginator.removeFranchise(it)
            }
        }
    }

    private fun isSectionDeleted(event: Section.SectionEvent): Boolean {
        return event is Section.SectionEvent.SectionDeleted
    }

    // Compares by equality with this presenter's section, so deletions of other sections pass
    // silently.
    private fun onSectionChanged(activity: FlipboardActivity, event: Section.SectionEvent) {
        if (this.section == event.section) {
            ShareUtils.showSnackbar(contentView, activity, R.string.section_changed_message, Snackbar.LENGTH_SHORT)
        }
    }

    private fun isFetchTriggered(event: Section.ItemEvent): Boolean {
        return event is Section.ItemEvent.Beginning
    }

    // A new fetch makes the previous page position stale, so the pending undo is withdrawn.
    private fun onFetchEvent(event: Section.ItemEvent) {
        snackbar?.dismissIfShown()
        snackbar = null
    }

    private fun onRefreshClick() {
        showUndoRefresh()
    }
}
