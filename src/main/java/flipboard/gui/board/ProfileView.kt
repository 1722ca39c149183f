/*
 * Builds the profile tab. It has a header with account actions, a bar of count metrics, and a
 * flipper that switches between a magazine grid and a storyboards list. Counts are first shown
 * from values cached in the global user preferences. They are then replaced when
 * refreshProfileMetrics fetches server metrics, which it also writes back to that cache. The
 * contentPage field ties the visible flipper child, the selected metric and the create-magazine
 * button together, and setContentPage is the one place that changes them. While the view is
 * attached, two event streams keep it current: user changes refresh the header and remove the
 * login prompt, and user events reload magazines or counts.
 */
package flipboard.gui.board

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.android.util.MessageFormatter
import app.android.util.getColorCompat
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ExploreTabPresenter
import flipboard.gui.MetricBar
import flipboard.gui.lazyString
import flipboard.gui.bindView
import flipboard.gui.section.SectionLauncher
import flipboard.history.ViewHistoryActivity
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.User2 as FlipboardUser
import flipboard.service.GlobalPrefs
import flipboard.service.MagazineTask
import flipboard.service.UserRefreshTask as RefreshAllTask
import flipboard.service.Section
import flipboard.service.SimpleUserHolder
import flipboard.service.TitlesUpdateTask
import flipboard.service.UserRequest as UserPreferencesScope
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import app.ads2.SignInHelper
import app.ads2.SocialHelper
import app.ads2.bindToView
import app.ads2.findActivity
import app.melsarix.GridItem
import app.melsarix.MelsaRixView
import app.melsarix.StoryboardsController
import observers.SimpleObserver as EmptyObserver
import userstate.UserStateHolder
import app.viewhistory.ViewHistoryHelper
import java.util.concurrent.atomic.AtomicReference

/**
 * onShareProfile runs after the share sheet is opened, and only when the user has an account of
 * service "flipboard". It defaults to NoOpAction.
 */
internal class ProfileView(context: Context, private val onShareProfile: () -> Unit = NoOpAction) :
    CoordinatorLayout(context), ExploreTabPresenter {
    val profileHeaderView: ProfileHeaderView by bindView(this, R.id.profile_header_view)
    private val headerViewHistoryButton: View by bindView(this, R.id.profile_header_view_history_button)
    private val headerSettingsButton: View by bindView(this, R.id.profile_header_settings_button)
    private val headerFindFriendsButton: View by bindView(this, R.id.profile_header_find_friends_button)
    private val headerShareProfileButton: View by bindView(this, R.id.profile_header_share_profile_button)
    private val metricBar: MetricBar by bindView(this, R.id.profile_metric_bar)
    private val viewFlipper: ViewFlipper by bindView(this, R.id.profile_view_flipper)
    /**
     * Format pattern that the "follower" branch of refreshProfileMetrics fills with the metric's
     * display value through MessageFormatter.
     */
    private val followersCountFormat: String by lazyString(R.string.followers_count_format)
    private val createMagazineFab: FloatingActionButton by bindView(this, R.id.create_magazine_fab)
    /**
     * The page shown in the flipper. It starts at MAGAZINES and is only reassigned inside
     * setContentPage.
     */
    private var contentPage = BoardCountType.MAGAZINES
    /**
     * Cache of the local_*_count integers. The init block and SimpleUserHolder events read it, and
     * refreshProfileMetrics writes server values back into it.
     */
    private val preferences: SharedPreferences = GlobalPrefs.getGlobalUserSharedPrefs()
    private val melsaRixController: MelsaRixView
    private val storyboardsController: StoryboardsController
    /**
     * Non-null only while the inflated login prompt is in the layout. It is cleared when a user
     * change shows no pending account any more.
     */
    private var loginPromptView: View? = null

    init {
        // The layout must be inflated before any bindView property is read, because every one of
        // them looks up a child of this layout.
        LayoutInflater.from(context).inflate(R.layout.profile_view, this)
        profileHeaderView.setOnProfileClickListener(OpenUpdateAccountAction(context))
        profileHeaderView.setOnFollowersClickListener(FollowersSheet(context))
        profileHeaderView.updateFromAccount(context)
        headerSettingsButton.setOnClickListener {
            FLPreferenceActivity.start(context)
        }
        headerFindFriendsButton.setOnClickListener {
            ActivityIntents.openFindFriends(findActivity(), FlipboardManager.instance.user.uid, "profile")
        }
        headerShareProfileButton.setOnClickListener {
            // Sharing needs the "flipboard" account to build a Section. Without one the click does
            // nothing and onShareProfile is not called.
            val account = FlipboardManager.instance.user.findAccount("flipboard")
            if (account != null) {
                val section = Section(account)
                SocialHelper.shareSectionAsItem(findActivity(), section, "profile", dialogTitle = R.string.share_profile_title)
                onShareProfile()
            }
        }
        // These types are the keys used by updateMetricValue, updateMetric and the click handler
        // below.
        val profileMetrics: List<Metric> = listOf(
            Metric("articles"),
            Metric("favorite"),
            Metric("magazineCount"),
            Metric("packageCount"),
            Metric("videos")
        )
        metricBar.setMetrics(profileMetrics, SectionFilter)
        // Cached counts are shown at once so the bar has numbers before any network reply. A key
        // that was never stored shows 0.
        metricBar.updateMetricValue("favorite", preferences.getInt("local_like_count", 0))
        metricBar.updateMetricValue("articles", preferences.getInt("local_flip_count", 0))
        metricBar.updateMetricValue("packageCount", preferences.getInt("local_storyboard_count", 0), true)
        metricBar.updateMetricValue("videos", preferences.getInt("local_video_count", 0), true)
        val melsaRixView = RecyclerView(context)
        // The callback sets the magazine count to the user's allMagazines size plus n. For
        // example, 4 magazines and n = 2 give 6.
        melsaRixController = MelsaRixView(melsaRixView, true, true) { n ->
            metricBar.updateMetricValue(
                "magazineCount",
                FlipboardManager.instance.user.allMagazines.size + n
            )
        }
        melsaRixController.setListener(MelsaRixClickListener())
        val fabColor: Int = getColorCompat(context, R.color.fab_icon_tint)
        // SRC_IN replaces the icon's colour with fabColor and keeps its alpha shape.
        createMagazineFab.drawable.setColorFilter(fabColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            // The view's context must be a FlipboardActivity for this cast to succeed.
            MagazineActions.showCreateMagazineOptions(context as FlipboardActivity, false, "profile")
        }
        storyboardsController = StoryboardsController(context, ProfileOpener(context))
        // The order of these two addView calls fixes the child positions that page.index selects
        // in setContentPage.
        viewFlipper.addView(melsaRixView)
        viewFlipper.addView(storyboardsController.view)
        // force is true because contentPage already equals the requested page. Without it the call
        // would return early, leaving the FAB visibility, selected metric and displayed child
        // unset.
        setContentPage(contentPage, true)
        // While an account is pending, the stub is inflated into a login prompt and sharing is
        // hidden. onAttachedToWindow undoes both once the account is no longer pending.
        if (SignInHelper.hasPendingAccount) {
            val loginPrompt = (findViewById<View>(R.id.profile_login_prompt_stub) as ViewStub).inflate()
            loginPrompt.findViewById<View>(R.id.profile_login_button)!!.setOnClickListener {
                AccountLoginActivity.startForResult(
                    findActivity(),
                    "profile",
                    isLoginOnly = false,
                    requestCode = 1234
                ) { loginResult ->
                    if (loginResult.isSuccessful()) {
                        // The page is forced again after a successful login so the FAB visibility
                        // is recomputed for the new account state, and then the counts and lists
                        // are reloaded.
                        setContentPage(BoardCountType.MAGAZINES, true)
                        refreshProfileMetrics()
                    }
                }
            }
            loginPromptView = loginPrompt
            headerShareProfileButton.visibility = View.GONE
        }
        // Taps on any metric are ignored when the user has no Flipboard account. A type not listed
        // below is also ignored.
        metricBar.onMetricClickListener = { metricType ->
            val user = FlipboardManager.instance.user
            if (!user.hasNoFlipboardAccount()) {
                when (metricType) {
                    "articles" -> {
                        UsageEvent.create(
                            UsageEvent.EventAction.tap_adds,
                            UsageEvent.EventCategory.profile
                        ).submit()
                        val account = FlipboardManager.instance.user.findAccount("flipboard")
                        if (account != null) {
                            val section = Section(account)
                            val launcher: SectionLauncher = SectionLauncher.fromSection(section)
                            launcher.launch(context, "profile")
                        }
                    }

                    "favorite" -> {
                        UsageEvent.create(
                            UsageEvent.EventAction.tap_likes,
                            UsageEvent.EventCategory.profile
                        ).submit()
                        val uid: String? = user.uid
                        if (uid != null) {
                            ActivityIntents.openLikes(context, uid, "profile")
                        }
                    }

                    "videos" -> {
                        val uid: String? = user.uid
                        if (uid != null) {
                            // The list path carries its slashes percent-encoded as %2F, followed
                            // by the user's uid.
                            val sectionId = "flipboard/list%2Fvideos%2F$uid"
                            val launcher: SectionLauncher = SectionLauncher.fromSectionWithUsage(sectionId)
                            launcher.launch(findActivity(), "profile")
                        }
                    }

                    "magazineCount" -> {
                        // setContentPage returns false when this page is already shown, so tapping
                        // the selected metric scrolls its list to the top instead.
                        if (!setContentPage(BoardCountType.MAGAZINES)) {
                            melsaRixController.scrollToTop()
                        }
                    }

                    "packageCount" -> {
                        if (!setContentPage(BoardCountType.STORYBOARDS)) {
                            storyboardsController.scrollToTop()
                        }
                    }
                }
            }
        }
        headerViewHistoryButton.setOnClickListener {
            ViewHistoryActivity.start(context, "profile_icon_button")
            val event = UsageEvent.create(
                UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.general
            )
            event.set(UsageEvent.CommonEventData.nav_from, "profile_icon_button")
            event.submit()
        }
    }

    override fun getView(): ProfileView = this

    /**
     * Each navigation to this tab logs an enter event with navFrom, refetches the metrics and
     * lists, and offers the history tooltip on the header button.
     */
    override fun onNavigated(navigatingToUsage: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        refreshProfileMetrics()
        ViewHistoryHelper.showEduTooltip(headerViewHistoryButton)
    }

    override fun release() {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // On each user change the header is rebuilt. If no account is pending and the prompt still
        // exists, the prompt is detached, the magazines page is forced so the FAB can reappear,
        // and sharing is shown again.
        UserStateHolder.events().userChanges().observeOnMainThread()
            .doOnNext {
                profileHeaderView.updateFromAccount(context)
                if (!SignInHelper.hasPendingAccount) {
                    val promptView = loginPromptView
                    if (promptView != null) {
                        (promptView.parent as ViewGroup).removeView(promptView)
                        setContentPage(BoardCountType.MAGAZINES, true)
                        loginPromptView = null
                        headerShareProfileButton.visibility = View.VISIBLE
                    }
                }
            }
            .bindToView(this)
            .subscribe()
        // User events are dispatched by type. Board and magazine events reload the grid and scroll
        // to the remote id they carry. A full refresh reloads the grid without scrolling.
        // SimpleUserHolder re-reads the cached like and flip counts.
        FlipboardUser.eventBus.events().observeOnMainThread()
            .doOnNext { o ->
                if (o is BoardRequest) {
                    loadMagazines(o.boardRemoteId)
                } else if (o is MagazineTask) {
                    loadMagazines(o.magazineRemoteId)
                } else if (o is SimpleUserHolder) {
                    metricBar.updateMetricValue("favorite", preferences.getInt("local_like_count", 0))
                    metricBar.updateMetricValue("articles", preferences.getInt("local_flip_count", 0))
                } else if (o is RefreshAllTask) {
                    loadMagazines(null)
                } else if (o is TitlesUpdateTask) {
                    metricBar.updateMetricValue("follow", FlipboardManager.instance.sections.size - 1)
                } else if (o is UserPreferencesScope) {
                    profileHeaderView.updateFromAccount(context)
                }
            }
            .bindToView(this)
            .subscribe()
    }

    /**
     * Scrolls whichever list is showing back to its top. Any other page value does nothing.
     */
    fun refreshCurrentContent() {
        when (contentPage) {
            BoardCountType.MAGAZINES -> {
                melsaRixController.scrollToTop()
            }

            BoardCountType.STORYBOARDS -> {
                storyboardsController.scrollToTop()
            }

            else -> {}
        }
    }

    private fun refreshProfileMetrics() {
        // The id joins a fixed prefix, the uid and "-0". For example, uid 42 gives
        // "flipboard-_posts_:m:42-0".
        val metricsId: String =
            "flipboard-_posts_:m:" + FlipboardManager.instance.user.uid + "-0"
        FlipboardManager.instance.fetchCommentaryById(listOf(metricsId)) { result ->
            val profileMetrics = result.profileMetrics
            // A null or empty result leaves the cached counts on screen. post moves the updates
            // onto the UI thread.
            if (profileMetrics != null && profileMetrics.isNotEmpty()) {
                post {
                    // "follow" and "magazineCount" are set from local data elsewhere in this view
                    val metrics = ArrayList<Metric>()
                    for (metric: Metric in profileMetrics) {
                        if ("follow" != metric.type && "magazineCount" != metric.type) {
                            metrics.add(metric)
                        }
                    }
                    // Each remaining metric updates the bar and stores its raw number under the
                    // matching preference key, so the next construction starts from it. "follower"
                    // is shown in the header as formatted text built from value, not raw.
                    for (metric: Metric in metrics) {
                        when (metric.type) {
                            "favorite" -> {
                                preferences.edit().putInt("local_like_count", metric.raw)
                                    .apply()
                                metricBar.updateMetric(metric)
                            }

                            "articles" -> {
                                preferences.edit().putInt("local_flip_count", metric.raw)
                                    .apply()
                                metricBar.updateMetric(metric)
                            }

                            "videos" -> {
                                preferences.edit().putInt("local_video_count", metric.raw)
                                    .apply()
                                metricBar.updateMetric(metric, true)
                            }

                            "packageCount" -> {
                                preferences.edit().putInt("local_storyboard_count", metric.raw)
                                    .apply()
                                metricBar.updateMetric(metric, true)
                            }

                            "follower" -> profileHeaderView.setFollowersCount(
                                MessageFormatter.format(
                                    followersCountFormat,
                                    metric.value
                                )
                            )
                        }
                    }
                }
            }
        }
        // The grid and storyboards reload right away, in parallel with the metrics fetch and
        // without waiting for it.
        loadMagazines(null)
        loadStoryboards()
    }

    /**
     * Returns false without doing anything when not forced and the page is unchanged. A usage
     * event is sent only on a real change. For example, on MAGAZINES, setContentPage(MAGAZINES)
     * returns false, while setContentPage(MAGAZINES, true) reapplies the state, sends no event and
     * returns true.
     */
    private fun setContentPage(page: BoardCountType, force: Boolean = false): Boolean {
        if (!force && contentPage === page) {
            return false
        }
        if (contentPage !== page) {
            UsageEvent.create(page.usageType, UsageEvent.EventCategory.profile).submit()
        }
        contentPage = page
        createMagazineFab.visibility =
            if (page === BoardCountType.MAGAZINES && !FlipboardManager.instance.user.hasNoFlipboardAccount())
                View.VISIBLE
            else
                View.GONE
        metricBar.setSelectedMetric(page.metricType)
        viewFlipper.displayedChild = page.index
        return true
    }

    /**
     * When updatedMagazineId is non-null, the grid scrolls to that remote id after the data is
     * set.
     */
    private fun loadMagazines(updatedMagazineId: String?) {
        val user = FlipboardManager.instance.user
        if (user.hasNoFlipboardAccount()) {
            return
        }
        // The user's own and contributor magazine lists are captured before the request starts.
        // The doFinally block uses these captured lists.
        val myMagazines = user.magazines
        val otherMagazines = user.contributorMagazines
        // The reference starts as an empty list, so a failed boards request leaves zero smart
        // boards in the grid and the count.
        val smartMagazinesRef = AtomicReference<List<TocSection>?>(emptyList())
        FlipboardManager.instance.flapClient.api.getAllBoards().subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { response ->
                smartMagazinesRef.set(
                    response.results.filter { section ->
                        !section.boardId.isNullOrEmpty() && section.remoteid.isNotEmpty()
                    }
                )
            }
            .doFinally {
                // doFinally runs whether the request completes or fails, so the grid is always
                // refilled from the local magazine lists.
                melsaRixController.setData(myMagazines, otherMagazines, smartMagazinesRef.get()!!)
                if (updatedMagazineId != null) {
                    melsaRixController.scrollToRemoteId(updatedMagazineId)
                }
                // The count sums all three lists. For example, 3 own magazines, 1 contributor
                // magazine and 2 smart boards give 6.
                metricBar.updateMetricValue(
                    "magazineCount",
                    myMagazines.size + otherMagazines.size + smartMagazinesRef.get()!!.size
                )
            }
            .subscribe(EmptyObserver())
    }

    private fun loadStoryboards() {
        if (FlipboardManager.instance.user.hasNoFlipboardAccount()) {
            return
        }
        // A null response or a null package list yields an empty list, and packages whose
        // toTocSection returns null are dropped before setItems.
        val request = FlipboardManager.instance.flapClient.api.listPackages()
        request.subscribeOnIo().observeOnMainThread()
            .doOnNext { response ->
                val sections: List<TocSection> =
                    response?.packages?.mapNotNull { it.toTocSection() } ?: emptyList()
                storyboardsController.setItems(sections)
            }
            .subscribe(EmptyObserver())
    }

    /**
     * Magazine items open the magazine, and board items launch their section through
     * SectionLauncher. Any other GridItem kind is ignored.
     */
    private inner class MelsaRixClickListener : MelsaRixView.OnItemActionListener {
        override fun onItemAction(melsaRixItem: GridItem) {
            if (melsaRixItem is GridItem.MagazineItem) {
                ActivityIntents.openMagazine(
                    context,
                    melsaRixItem.magazine,
                    "profile"
                )
            } else if (melsaRixItem is GridItem.BoardItem) {
                val section: TocSection = melsaRixItem.boardInfo
                val launcher: SectionLauncher = SectionLauncher.fromTocSection(section)
                launcher.launch(context, "profile")
            }
        }
    }
}
