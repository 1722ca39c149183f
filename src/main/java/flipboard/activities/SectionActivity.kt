/*
 * Shows one section's feed, chosen by the "extra_section_id" intent extra and resolved through the
 * current user. onCreate either shows the section at once or first asks FeedUpdater for its
 * defaults and waits for that load to end or fail. Either way, control goes through
 * routeToSection, which may show the branch dialog first. presentSection then either opens a
 * preselected single-URL item and finishes, or builds a presenter in addSectionView. The lifecycle
 * callbacks share the nullable presenter, and pendingPresent carries a visibility signal that
 * arrives before the presenter exists.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import app.di.AdIdProvider
import app.android.util.getColorCompat
import app.android.util.observeOnMainThread
import app.quaravan.QuaraVanView
import flipboard.gui.bindView
import flipboard.gui.board.SectionView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.FeedItemLessLikeThisOptions as ItemActionHandler
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionViewPresenter
import flipboard.gui.section.handleGroupMagazineInvite as handleInvite
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefreshRequest
import flipboard.service.User2 as UserSession2
import flipboard.service.UserSyncTask
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable
import res.R
import observers.SimpleObserver as SubscriberAdapter
import app.ads2.bindToActivity

class SectionActivity : HiltSectionActivity() {
    private lateinit var section: Section
    private val sectionContentView: ViewGroup by bindView(R.id.section_content)
    private val loadingView: ProgressBar by bindView(R.id.section_loading)
    /**
     * Created through ViewModelProvider with this activity as owner, so the same instance is
     * returned for the activity's lifetime, including across configuration changes.
     */
    private val viewModel: SectionFeedViewModel by lazy { ViewModelProvider(this).get(SectionFeedViewModel::class.java) }
    /**
     * Stays null until addSectionView runs, so every lifecycle callback reaches it through safe
     * calls.
     */
    private var presenter: SectionView? = null
    /**
     * Set by onResume when no presenter exists yet and consumed by addSectionView. onPause clears
     * it so a paused activity never marks a new presenter visible.
     */
    private var pendingPresent = false
    /**
     * Lets onStart tell a return from onStop apart from the first start, so presenter.onRestart
     * runs only after a real stop.
     */
    private var wasStopped = false
    private var showCarousel = false
    /**
     * Holds only the load-event subscription, which addSectionView disposes so that a later End or
     * Failure event cannot route a second time.
     */
    private val sectionDisposables = ArrayList<Disposable>()
    private val activityDisposables = ArrayList<Disposable>()

    override val reportSection get() = section
    override val reportSource get() = "section"
    override val reportFeedItems get() = presenter?.getItems()
    override fun createViewModel() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must still run, but with a null state, and all setup is skipped.
        if (isFinishing || finishing) {
            super.onCreate(null)
            return
        }
        val intent = intent
        val navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // Throws IllegalArgumentException when the section id extra is missing.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        // Assigned before super.onCreate, so the lateinit section is already set if base setup
        // reads reportSection.
        section = FlipboardManager.instance.currentUser.getOrCreateSectionByRemoteId(sectionId)
        super.onCreate(savedInstanceState)
        // The mock carousel flag counts only on internal builds; anywhere else it stays false.
        showCarousel = intent.getBooleanExtra("mock_home_carousel", false) && FlipboardManager.instance.isInternalBuild
        viewModel.navFrom = navFrom
        isBottomSheetEnabled = true
        setContentView(R.layout.activity_section)
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(R.color.progress_indicator), PorterDuff.Mode.SRC_IN)
        activityDisposables += ItemActionHandler.subscribeToItemActions(this, sectionContentView)
        // Invite changes are handled on the main thread for as long as the activity is bound.
        activityDisposables += section.observeChanges()
                .observeOnMainThread()
                .doOnNext { if (it is Section.SectionChange.InviteAdded) handleInvite(this, section, it.invite) }
                .bindToActivity(this)
                .subscribeWith(SubscriberAdapter())
        // A section with no feed type that isn't a single item needs its defaults loaded first.
        // Routing waits for End or Failure, so a failed load still shows the view. The fetch is
        // forced only when shouldFetchRemote is true.
        if (section.feedType == null && !section.isSingleItem()) {
            sectionDisposables += section.loadEventsSubject.asObservable()
                .observeOnMainThread()
                .doOnNext { if (it is Section.ItemEvent.End || it is Section.ItemEvent.Failure) routeToSection(savedInstanceState) }
                .bindToActivity(this)
                .subscribeWith(SubscriberAdapter())
            FeedUpdater.refreshSectionDefaults(section, false, force = section.shouldFetchRemote(), withSingleItem = isSingleUrl())
        } else routeToSection(savedInstanceState)
        // Because && binds tighter than ||, this closes on any UserSyncTask, but only on a
        // SectionRefreshRequest whose remote id matches this section.
        UserSession2.eventBus.asObservable()
            .filter { it is UserSyncTask || it is SectionRefreshRequest && it.section.remoteId == sectionId }
            .bindToActivity(this)
            .observeOnMainThread()
            .doOnNext { finish() }
            .subscribe()
    }

    override fun onDestroy() {
        activityDisposables.forEach { it.dispose() }
        activityDisposables.clear()
        section.adMetrics = null
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.markRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        pendingPresent = false
        presenter?.onVisibilityChanged(false)
    }

    override fun onResume() {
        super.onResume()
        // If the presenter isn't built yet, the visible signal is kept for addSectionView; the ad
        // id update is posted so it runs after the work already queued for the view.
        if (presenter == null) pendingPresent = true else presenter?.onVisibilityChanged(true)
        sectionContentView.post { AdIdProvider.update(this) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State is saved only when the presenter exists and reports non-transient state.
        // addSectionView restores it from the same "section_presenter" key.
        presenter?.saveState()?.takeIf { presenter?.isStateTransient() == false }?.let {
            outState.putBundle("section_presenter", it)
        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.launch(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        // After 300 ms, every other SectionActivity is finished. The extra is then removed, so a
        // later onStart on this intent doesn't repeat it.
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayedFunction(300) {
                FlipboardActivity.forEachActivity(SectionActivity::class.java) {
                    if (it != this) it.finish()
                }
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
        if (wasStopped) {
            presenter?.onRestart()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    private fun routeToSection(savedInstanceState: Bundle?) {
        // Deep links from the branch source show the follow dialog, then present the section as
        // usual.
        if (viewModel.navFrom == "branch_deep_link") {
            initBranchDeepLink(savedInstanceState)
        } else {
            presentSection(savedInstanceState)
        }
    }

    private fun initBranchDeepLink(savedInstanceState: Bundle?) {
        viewModel.showBranchDialog(this)
        presentSection(savedInstanceState)
    }

    private fun isSingleUrl() = section.remoteId.startsWith("singleurl")

    private fun presentSection(savedInstanceState: Bundle?) {
        // For a single-URL section whose first valid item is preselected, the item is opened
        // directly while the view model isn't ready yet. setAllSections(true) makes isReady true,
        // and the activity finishes with no animation. The let block returns Unit, so the elvis
        // fallback to addSectionView runs only when takeIf yields null.
        if (isSingleUrl()) {
            (section.getItems().firstOrNull()?.toValidItem())
                .takeIf { it?.legacyItem?.preselected == true && !viewModel.isReady() }
                ?.let {
                    viewModel.setAllSections(true)
                    SectionItemOpener.openItem(it, section, 0,
                            activity = this,
                            wasPreselected = true,
                            viewToAnimateFrom = null,
                            navFrom = viewModel.navFrom)
                    overridePendingTransition(0, 0)
                    finish()
                } ?: addSectionView(section, viewModel.navFrom, savedInstanceState)
        } else {
            addSectionView(section, viewModel.navFrom, savedInstanceState)
        }
    }

    private fun addSectionView(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        // The spinner is removed and the load subscription disposed, since the content is about to
        // replace it.
        loadingView.visibility = View.GONE
        sectionContentView.removeView(loadingView)
        sectionDisposables.forEach { it.dispose() }
        sectionDisposables.clear()
        // The card section and item are null when their extras are missing or don't match a known
        // section or item.
        val cardSection = intent.getStringExtra("extra_nav_from_section_id")?.let { FlipboardManager.instance.currentUser.findSectionByRemoteId(it) }
        val cardItem = cardSection?.findItem(intent.getStringExtra("extra_nav_from_item_id"))
        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        val openSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        // True for opens that didn't start inside this app.
        val isTrackableOpen = openedFromSeneca || launchedFromSamsung || !launchedByFlipboard
        val filter = intent.getSerializableExtra("flipboard_filter") as UsageEvent.Filter?
        val view: View = if (FlipboardManager.instance.useScrollingLayout() || section.shouldFetchRemote()) {
            if (section.isBundle() || section.findNglConfig() != null) {
                // 2 is AppCompatDelegate.MODE_NIGHT_YES, which forces a dark theme for bundles and
                // sections with an NGL config.
                delegate.localNightMode = 2
            }
            // The scrolling-layout path; the presenter is kept in the field, and its contentView
            // is what gets added.
            val presenter = QuaraVanView(this, viewModel, section, navFrom, cardSection, cardItem, filter, isTrackableOpen, showCarousel, openSocialCard, resources.getDimensionPixelSize(R.dimen.section_top_offset), true)
            this.presenter = presenter
            presenter.contentView
        } else SectionViewPresenter(navFrom, navFromSection = cardSection, navFromItem = cardItem, navFromFilter = filter, showToolbar = true, section = section, followButtonEnabled = !FlipboardManager.instance.currentUser.isLocalOnly, enableFlipToRefresh = !section.isSingleItem(), launchedFromOtherApp = isTrackableOpen, suppressMagazineCover = false, inHomeCarousel = showCarousel, openSocialCard = openSocialCard, active = true, getActivity = { this }).also { presenter = it }.run {
            flipView = pager
            contentView
        }
        findViewById<ViewGroup>(R.id.section_container).addView(view)
        // The saved presenter bundle, if any, is handed over only after the view is attached.
        presenter?.onCreate(savedInstanceState?.getBundle("section_presenter"))
        // Delivers a visibility signal that onResume sent before the presenter existed.
        if (pendingPresent) {
            pendingPresent = false
            presenter?.onVisibilityChanged(true)
        }
    }
    companion object {
        /**
         * Sets the extras read by onCreate, onStart and addSectionView; extras it leaves unset,
         * such as the carousel or social-card flags, read as false or null.
         */
        fun createIntent(context: Context, sectionId: String, navFrom: String, navFromSectionId: String?, navFromItemId: String?, closeOtherSections: Boolean, filter: UsageEvent.Filter?) =
                Intent(context, SectionActivity::class.java).apply {
                    putExtra("extra_section_id", sectionId)
                    putExtra("extra_nav_from", navFrom)
                    putExtra("flipboard_filter", filter)
                    putExtra("extra_nav_from_section_id", navFromSectionId)
                    putExtra("extra_nav_from_item_id", navFromItemId)

                    putExtra("should_finish_other_section_activities", closeOtherSections)
                }
    }
}
