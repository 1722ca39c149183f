/*
 * Builds the home carousel screen: it inflates a layout whose pager pages through the user's
 * favorite sections, with a creation page at the last index. On construction it may restore a
 * recent selection, then loads the favorites list and selects a section chosen from the deep-link
 * target, the restored id or a default. Favorites-loaded events reload the list and then run
 * deferred work: scrolling to a newly created board and showing the search tooltip. Board creation
 * from a topic can be deferred behind sign-in through `pendingAction`, which the host activity
 * runs later. Activity start and stop events, host navigation callbacks and back presses are
 * forwarded to the adapter's current page.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.usage.UsageEvents
import flipboard.gui.dialog.AlertDialogFragment
import dialogs.ProgressDialog
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.SectionPaginator as CarouselAdapter
import flipboard.gui.board.FavoritesAlerts
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity.HomeViewModel
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.FeedItemLessLikeThisOptions
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.AppSettings
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionCreationException
import flipboard.service.User2 as UserSession2
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicReference
import events.EditionChangedEvent
import app.res3.ColorRes
import app.res3.DrawableIds
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import app.android.util.ForegroundTracker as AppStateHelper
import app.android.util.getThemeDataValue
import app.android.util.inverseLerp
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.ads2.SignInHelper
import app.ads2.UserCommsManager
import app.ads2.bindToActivity

/**
 * Acts as an `ExploreTabPresenter`; the host supplies the activity, the view model that keeps the
 * deep-link target and section id, and any saved instance state.
 */
internal class HomeCarouselView(
    internal val activity: FlipboardActivity,
    model: HomeViewModel,
    savedInstanceState: Bundle?
) : ExploreTabPresenter {
    /**
     * Records a board that was just added to favorites, so the carousel can scroll to it and, if
     * `canPersonalize`, open its customization screen.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity)
        .inflate(StringIds.home_carousel, null)
    /**
     * Each `findViewById` result is force-unwrapped, so construction throws if the inflated layout
     * lacks any of these ids.
     */
    internal val viewPager: HomeCarouselViewPager = contentView.findViewById(IdRes.home_carousel_viewpager)!!
    internal val headerWrapper: View = contentView.findViewById(IdRes.home_carousel_header_wrapper)!!
    internal val titleSlider: SlidingTitleLayout = contentView.findViewById(IdRes.home_carousel_title_slider)!!
    val adapter: CarouselAdapter
    private val editHomeButton: View = contentView.findViewById(IdRes.home_carousel_header_edit_home)!!
    /**
     * Set when this activity stops and cleared when it starts again after refreshing the current
     * page once.
     */
    private var needsRefresh = false
    /**
     * Set only after `addFavorite` succeeds in `createBoardFromTopic`; `scrollToPendingSection`
     * reads it once and clears it.
     */
    private var pendingNewSection: NewlyAddedSection? = null
    /**
     * Holds work to retry after sign-in; `runPendingAction` invokes it once and clears it.
     */
    internal var pendingAction: (() -> Unit)? = null
    /**
     * Becomes true after the first successful favorites fetch; until then, page changes do not
     * write the deep-link target, and the tooltip is deferred.
     */
    internal var sectionsLoaded = false
    internal var tooltipPending = false
    /**
     * Guards `onNavigated` and `onLeave`, so adapter visibility and the enter event change only on
     * a real enter or leave.
     */
    private var attached = false
    private val rootView: View

    init {
        // Saved state is used only while it is younger than `maxStateRestoreAgeSeconds`; for
        // example, with a 300 second limit, state saved 200000 ms ago passes because 200000 <
        // 300000, while older state falls back to a pair of nulls.
        val (restoredSectionId, pendingState) = if (savedInstanceState != null &&
                (SystemClock.elapsedRealtime() - savedInstanceState.getLong("saved_section_id_timestamp") < AppSettings.getSettings().maxStateRestoreAgeSeconds * 1000L)) {
            // The page state is present only if a `section_presenter` bundle was saved, and it is
            // paired with the page index it belongs to.
            Pair<String?, Pair<Int, Bundle>?>(savedInstanceState.getString("saved_section_id"),
                    savedInstanceState.getBundle("section_presenter")?.let {
                        Pair(savedInstanceState.getInt("section_presenter_page"), it)
                    })
        } else Pair(null, null)
        // This reference, starting at true, is shared with the handler passed to the adapter.
        val selected = AtomicReference<Boolean?>(true)
        adapter = CarouselAdapter(activity, model, viewPager, titleSlider, ::onScrollPositionChanged, ::createBoardFromTopic, VisibilityToggleHandler(selected, this))

        // Pending state is handed over before the adapter is attached, because attaching it is
        // when the `ViewPager` starts creating pages.
        adapter.setPendingState(pendingState)
        viewPager.adapter = adapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(DrawableIds.page_margin)
        viewPager.setPageMarginDrawable(ColorDrawable(activity.getThemeDataValue(ColorRes.pageMarginColor)))

        editHomeButton.setOnClickListener { onEditHomeClicked() }

        // Posted to the view's queue so that the first selection runs after construction has
        // finished.
        contentView.post { loadRestoredSection(model, restoredSectionId) }

        FeedItemLessLikeThisOptions.subscribeToItemActions(activity, contentView)

        // The subscription is tied to the activity's lifetime; only `Loaded` events act on it, in
        // `onSectionsStateChanged`.
        FavoritesManager.updates.asObservable().bindToActivity(activity).subscribe(::onSectionsStateChanged)

        val now = SystemClock.elapsedRealtime()
        // The throttle is 15 minutes (900000 ms) and is kept in the companion, so it spans all
        // carousel instances; it syncs only for a user that has a uid.
        if (now - lastTooltipCheckTime > 1000 * 60 * 15 && FlipboardManager.instance.user.hasUid()) { // Once per 15 mins
            FavoritesManager.syncFavorites()
            lastTooltipCheckTime = now
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0 to match the pager's initial item, so the first real selection of
            // another page hides page 0.
            private var currentPage = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // A repeated selection of the same page is ignored, so visibility is not toggled
                // twice.
                if (currentPage == position) return
                adapter.getPageViewAt(currentPage)?.onVisibilityChanged(false)
                // The newly selected page is marked visible only while the activity is resumed.
                adapter.getPageViewAt(position)?.onVisibilityChanged(activity.isResumed)
                currentPage = position
                if (currentPage == adapter.lastIndex) {
                    adapter.creationPage?.trackEnter()
                }
                // The deep-link target is written only after sections load, so the restore in
                // `loadRestoredSection` is not overwritten by early page events. Page 0 stores a
                // null section id.
                if (sectionsLoaded) {
                    if (currentPage == adapter.lastIndex) {
                        model.setDeepLinkTarget("create_board")
                        model.setTargetSectionId(null)
                    } else {
                        model.setDeepLinkTarget("section")
                        model.setTargetSectionId(if (currentPage == 0) null else adapter.getSectionAt(currentPage)?.remoteId)
                    }
                }
                UserCommsManager.showTopicAddedToHomeTip(activity, titleSlider.currentSelected)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // App-wide activity events are filtered down to this activity's own start and stop events.
        AppStateHelper.events.filter { isCurrentActivityEvent(it) }
            .doOnNext(::onAppStateChanged)
            .bindToActivity(activity)
            .subscribe()
        rootView = contentView
    }

    /**
     * The deep-link target decides first. A `section` target uses the stored id; `create_board`
     * jumps to the creation page and requests no section. Otherwise the restored id is used, or
     * `auth/flipboard/coverstories` if there is none.
     */
    private fun loadRestoredSection(model: HomeViewModel, restoredSectionId: String?) {
        val initialSectionId = when {
            model.getDeepLinkTarget() == "section" -> model.getTargetSectionId()
            model.getDeepLinkTarget() == "create_board" -> {
                viewPager.setCurrentItem(adapter.lastIndex, false)
                null
            }
            else -> restoredSectionId ?: "auth/flipboard/coverstories"
        }
        loadSectionList(initialSectionId)
    }

    private fun onEditHomeClicked() {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "edit_home")
        event.submit()
        FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel).show()
    }

    /**
     * There are three paths: users with a pending account are asked to sign in first; custom
     * boards go to magazine creation; anything else creates a board, adds it to favorites and
     * queues a scroll to it.
     */
    internal fun createBoardFromTopic(boardTopicInfo: TopicInfo) {
        // The sign-in action stores a retry of this same call in `pendingAction` before it starts
        // login with request code 1337.
        if (SignInHelper.hasPendingAccount) {
            UsageEvents.hint(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = ActionDialog.createFromResources(activity, StringRes.login_required_title, StringRes.login_required_message)
            dialog.setPrimaryActionRes(StringRes.sign_in) {
                UsageEvents.hintTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                pendingAction = TopicInfoAction(this, boardTopicInfo)
                AccountLoginActivity.startForResult(activity, "boards", null, false, false, false, false, false, 1337, LoginResultHandler(this))
            }
            dialog.setSecondaryActionRes(StringRes.cancel)
            dialog.show()
            return
        }
        if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
            MagazineActions.showCreateMagazineOptions(activity, true, "home_carousel", boardTopicInfo.remoteid)
            return
        }
        // The dialog is dismissed in `doFinally`, so it closes on success and on error alike.
        val creatingDialog = ProgressDialog()
        creatingDialog.setMessage(StringRes.creating_board)
        creatingDialog.show(activity, "creating_board")
        (if (boardTopicInfo.isTopic) {
            val remoteId = boardTopicInfo.remoteid
            FlipboardManager.instance.flapClient.api.createBoardFromTopic(
                boardTopicInfo.title, remoteId, listOf(remoteId)
            )
                .map { Section(it.results.first()) }
                .doOnNext {
                    it.meta.rootTopic = boardTopicInfo.remoteid
                    UserSession2.eventBus.post(BoardRequest(FlipboardManager.instance.user, it.remoteId))
                    MagazineActions.logMagazineEvent("topical_board", 1, "home_carousel", it.tocSection)
                }.doOnError {
                    MagazineActions.logMagazineEvent("topical_board", 0, "home_carousel")
                }
        } else Observable.just(Section(boardTopicInfo.remoteid, "board", boardTopicInfo.title, boardTopicInfo.service, null, false)))
            .subscribeOnIo()
            .flatMap { section ->
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.magazine)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.success, 1).submit()
                // If the board came from a topic that the user does not follow yet, the topic is
                // followed as well.
                val rootTopic = section.meta.rootTopic
                val topicSection = if (rootTopic != null) FlipboardManager.instance.user.getOrCreateSectionByRemoteId(rootTopic) else null
                if (topicSection != null && !topicSection.isFollowing()) {
                    FlipboardManager.instance.user.addSectionAsync(topicSection, true, true, "find_your_passion", null, null, null, null)
                }
                FavoritesManager.addFavorite(section, "board_creation").doOnNext {
                    // `canPersonalize` is true only for topics whose `customizationType` is not
                    // `none`; it is read later by `scrollToPendingSection`.
                    pendingNewSection = NewlyAddedSection(section.remoteId, boardTopicInfo.isTopic && boardTopicInfo.customizationType != "none")
                    MagazineActions.logEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
                }.doOnError {
                    MagazineActions.logEditEvent(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
                }
            }.observeOnMainThread()
            .doFinally { creatingDialog.dismiss() }
            .doOnError {
                // A `SectionCreationException` shows the favorites-full alert, whose retry
                // callback runs this whole method again; other errors show a generic alert.
                if (it is SectionCreationException) {
                    FavoritesAlerts.showFavoritesFullAlert(activity, boardTopicInfo.title) { createBoardFromTopic(boardTopicInfo) }
                } else {
                    AlertDialogFragment().apply {
                        setTitle(StringRes.create_board_error_title)
                        setMessage(StringRes.create_board_error_message)
                    }.show(activity, "error_creating_board")
                    it.printStackTrace()
                }
            }.subscribe(EditionChangedEvent())
    }

    /**
     * Alpha is 1 minus the `inverseLerp` of `position` over 0 to 0.8; from 0.8 upward, the button
     * is also made invisible.
     */
    internal fun onScrollPositionChanged(position: Float) {
        editHomeButton.apply {
            alpha = 1f - position.inverseLerp(0f, 0.8f)
            visibility = if (position >= 0.8f) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Fetches favorites on IO, replaces the adapter's sections on the main thread, then restores a
     * selection and calls `updateListener` last.
     */
    private fun loadSectionList(requestedSectionId: String? = null, updateListener: (() -> Unit)? = null) {
        FavoritesManager.fetchFavorites().subscribeOnIo().observeOnMainThread()
            .doOnNext {
                val favorites = it.userFavorites
                // Both the current selection and its section are captured before `setSections`,
                // because replacing the sections can shift indices.
                val wasLastSectionSelected = adapter.currentPosition == adapter.lastIndex
                val settingsAdapters = adapter.getSectionAt(adapter.currentPosition)
                adapter.setSections(favorites)
                sectionsLoaded = true
                if (requestedSectionId != null) {
                    // A requested id takes priority; an index of -2 is skipped, leaving the pager
                    // where it is.
                    adapter.indexOfSection(requestedSectionId)
                        .takeIf { it != -2 }
                        ?.let { viewPager.setCurrentItem(it, false) }
                } else if (wasLastSectionSelected) {
                    viewPager.setCurrentItem(adapter.lastIndex, false)
                } else if (settingsAdapters != null) {
                    // Otherwise the previously shown section is found again by remote id, and the
                    // index is used only if it lies within the new favorites list.
                    adapter.indexOfSection(settingsAdapters.remoteId, false).takeIf { it >= 0 && it < favorites.size }
                            ?.let { viewPager.setCurrentItem(it, false) }
                }
                updateListener?.invoke()
            }.doOnError {
                it.printStackTrace()
            }.subscribe(EditionChangedEvent())
    }

    /**
     * The pager first jumps to the creation page and, 1500 ms later, scrolls to the new section;
     * the callback then acts on whichever section is current at that moment.
     */
    internal fun scrollToPendingSection() {
        val (sectionId, canPersonalize) = pendingNewSection ?: return
        pendingNewSection = null
        viewPager.setCurrentItem(adapter.lastIndex, false)
        viewPager.setCurrentItemDelayed(adapter.indexOfSection(sectionId), 1500) {
            val section = adapter.getSectionAt(viewPager.currentItem)
            if (canPersonalize && section != null) {
                // Personalizable sections are pinned before the customization screen opens; other
                // boards only have their favorite entry fetched.
                section.setPinned(true)
                BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion")
            } else if (section != null && section.isBoard()) {
                FavoritesManager.fetchSectionFavorite(section).subscribeOnIo().subscribe(EditionChangedEvent())
            }
        }
    }

    /**
     * Handles request code 1338 only. A missing `magazine_id` throws. `add_to_home` uses the same
     * jump-then-delayed-scroll as `scrollToPendingSection`.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK) {
            intent?.run {
                val sectionId = getStringExtra("magazine_id") ?: throw IllegalArgumentException("Required value was null.")
                if (getBooleanExtra("add_to_home", false)) {
                    viewPager.setCurrentItem(adapter.lastIndex, false)
                    viewPager.setCurrentItemDelayed(adapter.indexOfSection(sectionId), 1500)
                }
                if (getBooleanExtra("magazine_was_group", false)) {
                    (FlipboardManager.instance.user.magazines.find { it.remoteid == sectionId } ?: return).also {
                        MagazineActions.showMagazineDetails(it, activity, null, "magazine_create")
                    }
                }
            }
        }
    }

    fun runPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * The timestamp is checked against the age limit in `init`. Page state is saved only when the
     * current page is not on its first page, together with that page's index.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("saved_section_id", currentSection?.remoteId)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val position = adapter.currentPosition
        adapter.getPageViewAt(position)?.takeIf { !it.isFirstPage() }?.let {
            outState.putBundle("section_presenter", it.saveState())
            outState.putInt("section_presenter_page", position)
        }
    }

    override fun getView() = rootView

    /**
     * Only the first call after construction or after `onLeave` logs `home_carousel_enter` and
     * makes the adapter visible.
     */
    override fun onNavigated(pageId: String?, source: String?) {
        if (!attached) {
            attached = true
            FlipboardManager.instance.firebaseAnalytics.logEvent("home_carousel_enter", Bundle().apply {
                putString("source", source)
            })
            adapter.setVisible(true)
        }
    }
    override fun onLeave() {
        if (attached) {
            attached = false
            adapter.setVisible(false)

        }
    }

    /**
     * Shows the search tooltip once the list of favorite sections has been loaded; until then it stays pending.
     */
    fun scrollToPendingSectionAndTooltip() {
        // The tooltip is shown, anchored on the creation page's tab, only when the user has zero
        // favorites. Before sections have loaded, `tooltipPending` defers the call until the next
        // list load reruns it.
        if (sectionsLoaded) {
            tooltipPending = false
            if (FavoritesManager.getFavoriteCount() == 0) {
                UserCommsManager.showUserComm(activity, "search_more_topics_tooltip",
                        titleSlider.getTabView(adapter.lastIndex), { _, _ -> })
            }
        } else {
            tooltipPending = true
        }
    }

    /**
     * After each `Loaded` event, the list is reloaded first, so the pending-section scroll and the
     * tooltip see the new indices.
     */
    private fun onSectionsStateChanged(event: FavoritesManager.FavoritesEvent) {
        if (event is FavoritesManager.FavoritesEvent.Loaded) {
            loadSectionList {
                scrollToPendingSection()
                if (tooltipPending) scrollToPendingSectionAndTooltip()
            }
        }
    }

    /**
     * The first back press returns the current page to its first page, the next returns the pager
     * to item 0, and after that false is returned so the caller can handle it.
     */
    fun onBackPressed(): Boolean {
        val presenter = adapter.getPageViewAt(adapter.currentPosition)
        return when {
            presenter != null && !presenter.isFirstPage() -> true.also {
                presenter.scrollToPage(0)
            }
            viewPager.currentItem != 0 -> true.also { viewPager.currentItem = 0 }
            else -> false
        }
    }

    private fun isCurrentActivityEvent(it: AppStateHelper.ActivityEvent) = it.activity == activity
    /**
     * Every start asks the adapter for a stale refresh, but the current page is refreshed fully
     * only when a stop came before it.
     */
    private fun onAppStateChanged(it: AppStateHelper.ActivityEvent) {
        when (it) {
            is AppStateHelper.ActivityEvent.ActivityStarted -> {
                adapter.requestStaleRefresh()
                if (needsRefresh) {
                    adapter.getPageViewAt(adapter.currentPosition)?.refresh()
                    needsRefresh = false
                }
            }
            is AppStateHelper.ActivityEvent.ActivityStopped -> needsRefresh = true
            else -> {}
        }
    }

    val currentSection: Section? get() = adapter.getSectionAt(viewPager.currentItem)
    val feedItems get() = adapter.getCurrentFeedItems()
    val currentSectionId get() = adapter.getPageTrackingName(viewPager.currentItem)

    companion object {
        // Kept in the companion object, so the 15-minute sync throttle is shared by every instance
        // in the process.
        private var lastTooltipCheckTime = 0L
    }
}
