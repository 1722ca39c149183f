package flipboard.gui

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.notifications.NotificationsPage
import app.toc.TocView
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.ProfileView
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R

/** The phone home screen: the selected tab's page above the tab bar (home, following, explore, notifications, profile); explore opens search. */
internal class BottomNavUiPresenter(
    private val activity: FlipboardActivity,
    private val model: HomeCarouselActivity.HomeViewModel,
    private val homeCarouselPresenter: HomeCarouselView,
    initialContentGuideGroupId: String?,
    initialNavFrom: String
) {
    /**
     * The order of these titles fixes the tab indices; HOME through PROFILE and TAB_NAMES must
     * follow it.
     */
    private val tabTitles = intArrayOf(R.string.today_feed_title, R.string.following, R.string.explore_title, R.string.settings_notifications, R.string.settings_profile)
    /**
     * A slot is filled on the tab's first selection; the explore slot stays empty because explore
     * opens search instead.
     */
    private val presenters = arrayOfNulls<ExploreTabPresenter>(tabTitles.size)
    private val pageContainer = FrameLayout(activity)
    private val tabBar = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    private val tabButtons: List<TextView>
    private val notificationsBadge = TextView(activity).apply { visibility = View.GONE }
    /**
     * -1 means no tab has been shown yet.
     */
    private var selectedIndex = -1

    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(pageContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(tabBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    var navFrom: String? = initialNavFrom
        private set

    val selectedSection: Section?
        get() = if (selectedIndex == HOME) homeCarouselPresenter.currentSection else null

    val feedItems: List<FeedItem>?
        get() = if (selectedIndex == HOME) homeCarouselPresenter.adapter.getCurrentFeedItems() else null

    val tabView: View
        get() = tabButtons[FOLLOWING]

    init {
        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        tabButtons = tabTitles.mapIndexed { index, titleRes ->
            TextView(activity).apply {
                setText(titleRes)
                gravity = Gravity.CENTER
                setPadding(0, padding, 0, padding)
                setOnClickListener { selectTab(index, "bottom_nav") }
                tabBar.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        // the unread notifications' count, beside the notifications tab
        tabBar.addView(notificationsBadge, NOTIFICATIONS + 1, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The badge sits just after the notifications tab and is hidden while the count is 0.
        NotificationsCountObserver.observeNotificationsCount(activity) { count ->
            notificationsBadge.text = count.toString()
            notificationsBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
        // Home uses the presenter passed in, never a new one.
        presenters[HOME] = homeCarouselPresenter
        updateFromIntent(model.getTargetPageIndex(), initialContentGuideGroupId, initialNavFrom)
    }

    fun updateFromIntent(targetIndex: Int, contentGuideGroupId: String?, newNavFrom: String?) {
        // A content guide group opens Discover on top. When nothing is selected yet, home is shown
        // first so the screen underneath is not empty.
        if (targetIndex == EXPLORE && contentGuideGroupId != null) {
            // a content guide group (flipboard://showsearch?tab=<groupid>): the Discover screen at that group's page
            if (selectedIndex < 0) selectTab(HOME, newNavFrom ?: navFrom ?: "unknown")
            activity.startActivity(GenericFragmentActivity.createIntent(activity, null, 26, newNavFrom ?: navFrom ?: "unknown")
                .putExtra("extra_content_guide_target_group_id", contentGuideGroupId))
            return
        }
        // An index outside the tabs falls back to home. The source falls back from the new one to
        // the current one, then to "unknown".
        selectTab(if (targetIndex in tabTitles.indices) targetIndex else HOME, newNavFrom ?: navFrom ?: "unknown")
    }

    fun onBackPressed(): Boolean = when {
        // Back on any other tab returns home and is consumed; on home the carousel decides.
        selectedIndex != HOME -> true.also { selectTab(HOME, "back") }
        else -> homeCarouselPresenter.onBackPressed()
    }

    /**
     * The action runs against the profile tab's button.
     */
    fun tryShowOnTab(action: (View) -> Boolean): Boolean = action(tabButtons[PROFILE])

    fun release() {
        presenters.forEach { it?.release() }
    }

    private fun selectTab(index: Int, from: String) {
        // Explore is never selected; it opens search, with home shown first on a fresh screen.
        if (index == EXPLORE) {
            if (selectedIndex < 0) selectTab(HOME, from)
            activity.openSearch(null, from)
            return
        }
        // Reselecting the shown tab does nothing and does not call onNavigated again.
        if (index == selectedIndex) return
        // getOrNull covers -1 when no tab was shown before.
        presenters.getOrNull(selectedIndex)?.onLeave()
        val presenter = presenters[index] ?: createPresenter(index).also { presenters[index] = it }
        pageContainer.removeAllViews()
        pageContainer.addView(presenter.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        selectedIndex = index
        navFrom = from
        // The selected tab's title is bold.
        tabButtons.forEachIndexed { i, button -> button.setTypeface(null, if (i == index) Typeface.BOLD else Typeface.NORMAL) }
        presenter.onNavigated(TAB_NAMES[index], from)
    }

    private fun createPresenter(index: Int): ExploreTabPresenter = when (index) {
        FOLLOWING -> TocView(activity, model, showHeader = true)
        NOTIFICATIONS -> NotificationsPage(activity)
        PROFILE -> ProfileView(activity)
        else -> homeCarouselPresenter
    }

    /**
     * These indices match the order of tabTitles and TAB_NAMES.
     */
    private companion object {
        const val HOME = 0
        const val FOLLOWING = 1
        const val EXPLORE = 2
        const val NOTIFICATIONS = 3
        const val PROFILE = 4
        val TAB_NAMES = arrayOf("home_carousel", "following", "explore", "notifications", "profile")
    }
}
