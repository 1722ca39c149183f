/*
 * Hosts the home screen: onCreate either hands first launches to another screen and finishes, or
 * fills HomeViewModel from intent extras and then builds HomeCarouselView and
 * BottomNavUiPresenter, which supplies the content view. buildIntent in the companion writes the
 * same extras that onCreate and onNewIntent read back. A static performance trace is started in
 * onCreate and stopped by the first later call to addTraceAttributes. On each resume,
 * showPendingPrompts picks at most one prompt in a fixed order, using launch flags that onPause
 * clears.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.flipboard.branch.BranchRepository
import com.google.firebase.perf.metrics.Trace
import consent.GdprHelper
import app.android.util.getIntExtraAndRemove
import app.android.util.getStringExtraAndRemove
import features.HashFeature
import flipboard.activities.PageStateViewModel
import flipboard.gui.BottomNavUiPresenter
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.ServiceDialogs
import flipboard.util.ActivityIntents
import com.google.firebase.perf.FirebasePerformance as Performance
import rx.ObserverAdapter
import app.toc.TocView
import app.usage.UsageEvents
import userstate.UserStateHolder
import app.ads2.DebugLogger
import app.ads2.FlipboardOpener
import app.ads2.LocationPrompter
import app.ads2.SectionStateStore
import app.ads2.UserCommSeenStore
import app.ads2.UserCommsManager
import app.ads2.bindToActivity
import app.viewhistory.ViewHistoryHelper

/**
 * The [HomeCarouselActivity] is the main home screen, hosting the home carousel
 * and the bottom navigation.
 */
class HomeCarouselActivity : HomeCarouselBaseActivity() {

    /**
     * Resolved through ViewModelProvider on first access, so the same HomeViewModel instance is
     * returned across configuration changes of this activity.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(this).get(HomeViewModel::class.java)
    }
    private val viewModel: HomeViewModel by viewModelLazy

    /**
     * These report getters read bottomNavUiPresenter, a lateinit field, so they may only be read
     * after onCreate has built it; on the first-launch path it is never built.
     */
    override val reportSection: Section?
        get() = bottomNavUiPresenter.selectedSection

    override val reportFeedItems: List<FeedItem>?
        get() = bottomNavUiPresenter.feedItems

    override val reportNavFrom: String?
        get() = bottomNavUiPresenter.navFrom

    override fun createViewModel() = viewModel

    private lateinit var homeCarouselPresenter: HomeCarouselView
    private lateinit var bottomNavUiPresenter: BottomNavUiPresenter

    /**
     * Both flags are set from the launch intent in onCreate, cleared in onPause and read by
     * showPendingPrompts.
     */
    private var fromFirstLaunch = false
    private var startupLaunch: Boolean = false


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        // The result reaches the carousel presenter first and then LocationPrompter, tagged with
        // the "app_launch" source.
        LocationPrompter.handleActivityResult(this, requestCode, resultCode, "app_launch")
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        // start tracking time to home feed content now
        trace = Performance.startTrace("Time to home feed content")
        // The trace is stored in the companion, so starting it here replaces any trace an earlier
        // instance left unstopped.
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        fromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)
        // Both extras must be true: new_user=true with from_first_launch absent gives false, and
        // the cached branch link below is then opened.
        val isNewUser = fromFirstLaunch && intent.getBooleanExtra("new_user", false)
        DebugLogger.internal.debug("Is from first launch: $fromFirstLaunch - Is new user: $isNewUser")
        startupLaunch = navFrom == "startup"

        val flipboard = FlipboardManager.shared
        // This path finishes and returns before either presenter exists, which is why onDestroy
        // and onNewIntent check isInitialized.
        if (flipboard.isFirstLaunch()) {
            if (flipboard.isBoxer) {
                FlipboardOpener.openBriefing(this, navFrom, "briefing_plus_unknown")
            } else {
                GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val smartLinkIntent = ActivityIntents.createFirstLaunchIntent(this, navFrom)
                // All extras of the incoming intent are copied onto the smart-link intent so the
                // next screen sees the same launch data.
                smartLinkIntent.putExtras(intent)
                startActivity(smartLinkIntent)
            }
            finish()
            return
        }
        setBottomSheetEnabled(true)
        // init runs its block only once per view model; because the view model outlives
        // recreation, a recreated activity does not reapply these extras.
        viewModel.init {
            setTargetPageIndex(intent.getIntExtraAndRemove("extra_target_page_index", 0))
            setDeepLinkTarget(intent.getStringExtraAndRemove("extra_home_carousel_target"))
            setTargetSectionId(intent.getStringExtraAndRemove("extra_home_carousel_target_section_id"))
        }

        // Must follow viewModel.init, since the presenter is handed the already filled view model;
        // the bottom nav presenter below in turn needs this presenter.
        homeCarouselPresenter = HomeCarouselView(this, viewModel, savedInstanceState)

        val initialContentGuideGroupId: String? = intent.getStringExtra("extra_content_guide_target_group_id")

        bottomNavUiPresenter = BottomNavUiPresenter(this, viewModel, homeCarouselPresenter, initialContentGuideGroupId, navFrom)
        setContentView(bottomNavUiPresenter.contentView)
        interactive = false

        // A showing bottom sheet is dismissed and the press consumed; otherwise the bottom nav
        // presenter decides whether it handles the press.
        addOnBackPressedListener { bottomSheet.takeIf { it.isSheetShowing }?.let { it.dismissSheet(); true } ?: bottomNavUiPresenter.onBackPressed() }

        if (intent.getStringExtraAndRemove("launch_from") == "widget") {
            UsageEvents.widgetTap(intent, "auth/flipboard/coverstories", null, null)
        }

        // Ensure the current user info is up to date
        val user = flipboard.currentUser
        // User info is refreshed only when the user reports it is due for the current time.
        if (user.shouldRefreshUserInfo(System.currentTimeMillis())) {
            user.refreshUserInfo(null)
        }

        UserStateHolder.recordScreen(this, "home_carousel")


        // New users skip the cached branch link
        if (!isNewUser) {
            // Inside run the receiver is the loaded link data, so the activity has to be named
            // with the qualified this.
            viewModel.getBranchLink(this)?.run {
                SectionLauncher.fromSectionWithUsage(remoteId).open(this@HomeCarouselActivity, "branch_deep_link")
            }
        }
    }

    override fun onDestroy() {
        // Skipped when onCreate took the first-launch path and never created the presenter.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.release()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Values come from the new intent passed in, not from the original one; a missing page
        // index defaults to 0.
        val targetIndex: Int = intent.getIntExtraAndRemove("extra_target_page_index", 0)
        val newContentGuideGroupId: String? = intent.getStringExtraAndRemove("extra_content_guide_target_group_id")
        val newNavFrom: String? = intent.getStringExtraAndRemove("flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.updateFromIntent(targetIndex, newContentGuideGroupId, newNavFrom)
        }
    }

    override fun onPause() {
        // Launch-state prompts are only considered on the first resume, so the flags are reset here
        fromFirstLaunch = false
        startupLaunch = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ServiceDialogs.showUpdateOrRatePrompts(this)
        // Posting defers the prompts until the content view's queue runs, after this resume has
        // completed.
        contentView.post {
            showPendingPrompts(this)
        }
        // A fresh subscription is made on every resume; each dismissed id is passed to
        // handleTipShown.
        UserCommsManager.dismissalSubject.asObservable().bindToActivity(this)
                .doOnNext { seenId -> handleTipShown(this, seenId) }
                .subscribe(ObserverAdapter())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Pending carousel actions run only once fragments are resumed too.
        homeCarouselPresenter.runPendingAction()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    /**
     * Returns true when the hint was started, so showPendingPrompts stops trying later prompts.
     */
    private fun tryShowSearchTopicsHint(): Boolean {
        if (HashFeature.isEnabled && !UserCommSeenStore.hasSeen("search_more_topics_tooltip")) {
            homeCarouselPresenter.scrollToPendingSectionAndTooltip()
            return true
        }
        return false
    }

    companion object {
        /**
         * One static slot shared by every instance; null once the trace has been stopped.
         */
        private var trace: Trace? = null

        @JvmStatic
        fun createIntent(context: Context, navFrom: String) = buildIntent(context, navFrom)

        @JvmStatic
        fun buildIntent(context: Context, navFrom: String, action: Action? = null): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            // NEW_TASK with CLEAR_TASK clears the existing task, so this activity becomes its
            // root.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val target = when (action) {
                is Action.SectionTarget -> {
                    intent.putExtra("extra_home_carousel_target_section_id", action.sectionId)
                    "section"
                }
                is Action.CreateBoardTarget -> "create_board"
                else -> null
            }
            // A null target is still written, so the reader gets null and the view model stores no
            // deep-link target.
            intent.putExtra("extra_home_carousel_target", target)
            val pageIndex = when (action) {
                is Action.FirstPageTarget -> 1
                is Action.ThirdPageTarget -> 3
                is Action.FourthPageTarget -> 4
                is Action.ContentGuideTarget -> {
                    intent.putExtra("extra_content_guide_target_group_id", action.contentGuideGroupId)
                    2
                }
                else -> 0
            }
            intent.putExtra("extra_target_page_index", pageIndex)
            return intent
        }

        @Synchronized
        fun addTraceAttributes(addAttributes: Trace.() -> Unit) {
            trace?.run {
                addAttributes()
                stop()
            }
            trace = null
        }

        /**
         * At most one branch acts per call. The GDPR prompt is tried regardless of the flags;
         * every other prompt needs a startup launch that is not a first launch.
         */
        private fun showPendingPrompts(activity: HomeCarouselActivity) {
            if (GdprHelper.tryShowConsentPrompt(activity)) {
                DebugLogger.internal.debug("attempting to show GDPR consent prompt")
            } else if (!activity.fromFirstLaunch && activity.startupLaunch) {
                if (activity.tryShowSearchTopicsHint()) {
                    DebugLogger.internal.debug("Showing search more topics hint")
                } else if (LocationPrompter.maybeShowLocationPrompt(activity, "app_launch")) {
                    DebugLogger.internal.debug("showing local topics prompt")
                } else if (!UserCommSeenStore.hasSeen("personalize_for_you")) {
                    // Here the tip is marked dismissed instead of being shown, which records it
                    // for the hasSeen check.
                    UserCommsManager.markDismissed("personalize_for_you")
                } else if (activity.bottomNavUiPresenter.tryShowOnTab(ViewHistoryHelper::showHomeEduTooltip)) {
                    DebugLogger.internal.debug("Showing view history EDU")
                } else if (GdprHelper.tryShowConsentPrompt(activity, true)) {
                    DebugLogger.internal.debug("attempting to show GDPR consent prompt, forcing a use of the consent library")
                }
            }
        }

        /**
         * Only the follow-tab id gets a reaction, and that comm is shown anchored to the bottom
         * nav tab view; other ids are ignored.
         */
        private fun handleTipShown(activity: HomeCarouselActivity, seenId: String) {
            if (seenId == "follow_tab_tip_id") {
                UserCommsManager.showUserComm(activity, "follow_tab_tip_id", activity.bottomNavUiPresenter.tabView)
            }
        }
    }

    /**
     * Keeps one-time navigation targets from the launch intent together with the section list's
     * filter, sort and readiness state for TocView.
     */
    class HomeViewModel(
        private val branchRepository: BranchRepository
    ) : PageStateViewModel(), SectionStateStore, TocView.TocModel {
        /**
         * Guards init so the launch extras are applied once per view model.
         */
        private var initialized = false
        private var deepLinkTarget: String? = null

        fun getBranchLink(context: Context) = branchRepository.loadCachedProperties(context)

        fun getDeepLinkTarget() = deepLinkTarget

        fun setDeepLinkTarget(m: String?) {
            deepLinkTarget = m
        }

        private var targetSectionId: String? = null

        fun getTargetSectionId() = targetSectionId

        fun setTargetSectionId(n: String?) {
            targetSectionId = n
        }

        private var targetPageIndex: Int = 0

        fun getTargetPageIndex() = targetPageIndex

        fun setTargetPageIndex(o: Int) {
            this.targetPageIndex = o
        }

        /**
         * The getters return these same maps, so callers read and change the live state.
         */
        private val sectionLabels: MutableMap<Section, String> = mutableMapOf()
        private val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
        private val sectionTrackers: MutableMap<Section, SectionViewTracker> = mutableMapOf()
        private var allSections = false
        private var selectedSection = "home_carousel"
        override var searchText: CharSequence = ""
        override var sortOrder = TocView.SortOrder.USER_DEFINED
        override var category = TocView.SectionCategory.ALL
        private var filterActive = false

        /**
         * A second call is ignored even if it carries different values.
         */
        fun init(initialization: HomeViewModel.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }

        /**
         * Reports ready only after setAllSections(true).
         */
        override fun isReady() = allSections
        fun getFilterText() = searchText
        fun getFilterGroup() = category
        override fun getSelectedSection() = selectedSection
        override fun getSectionStyles() = sectionTrackers
        override fun getSectionLabels() = sectionLabels
        override fun getSectionFlags() = sectionFlags
        /**
         * Reordering is allowed exactly when the filter is marked active.
         */
        override fun canReorder() = filterActive

        override fun setAllSections(ready: Boolean) {
            allSections = ready
        }

        fun setFilterText(text: CharSequence) {
            searchText = text
        }

        fun setSortMode(mode: TocView.SortOrder) {
            sortOrder = mode
        }

        fun setFilterMode(mode: TocView.SectionCategory) {
            category = mode
        }

        override fun setFilterActive(active: Boolean) {
            filterActive = active
        }
    }

    /**
     * buildIntent turns each subtype into extras; CoverStoriesTarget is a SectionTarget with a
     * fixed section id, so it yields target "section".
     */
    sealed class Action {
        class CreateBoardTarget : Action()
        class FirstPageTarget : Action()
        class ThirdPageTarget : Action()
        class FourthPageTarget : Action()
        class CoverStoriesTarget : SectionTarget(sectionId = "auth/flipboard/coverstories")
        open class SectionTarget(val sectionId: String) : Action()
        class ContentGuideTarget(val contentGuideGroupId: String? = null) : Action()
    }
}
