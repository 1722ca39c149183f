/*
 * Hosts a table-of-contents screen whose view and behavior come from a TocController, which is
 * built lazily over a TocViewModel from ViewModelProvider. On create, an optional action name in
 * the launch intent chooses the page the controller opens. A later intent can only request
 * explore, and that request waits in two fields until fragments resume. Controller state is saved
 * to and restored from the instance bundle under its own key.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import app.android.util.getStringExtraAndRemove

import app.raldatec.TocController

import app.toc.TocView

import flipboard.activities.FlipboardActivity
import flipboard.activities.PageStateViewModel
import flipboard.service.FlipboardManager
import flipboard.service.ServiceDialogs

import androidx.lifecycle.ViewModelProvider

class RaldaTecActivity : FlipboardActivity() {
    enum class Action {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS
    }

    /**
     * Carries the explore target group id from onNewIntent to onResumeFragments, and is reset to
     * null once it has been used.
     */
    private var exploreTargetGroupId: String? = null

    /**
     * Lazy, so the controller is built on first access, which is setContentView in onCreate, after
     * the activity exists and the viewModel delegate below has been set up.
     */
    val presenter: TocController by lazy {
        TocController(this, viewModel)
    }

    private val viewModel: TocViewModel by lazy { ViewModelProvider(this).get(TocViewModel::class.java) }

    override fun screenName() = "tablet_toc"

    override fun createViewModel() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        isBottomSheetEnabled = true
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        interactive = false

        setContentView(presenter.flipView)
        flipView = presenter.flipView

        // An unrecognized name parses to null and, like a missing extra, falls to the empty
        // branch.
        when (intent.getStringExtraAndRemove(EXTRA_ACTION_NAME)?.parseAction()) {
            Action.OPEN_PROFILE -> presenter.openProfile()
            Action.OPEN_TILES_PAGE -> presenter.showTocPage()
            Action.OPEN_EXPLORE -> presenter.openSearch(intent.getStringExtra("extra_content_guide_target_group_id"))
            Action.OPEN_NOTIFICATIONS -> presenter.openNotifications()
            else -> {}
        }

        // Refreshes user info only when the current user reports that a refresh is due at the
        // current time.
        FlipboardManager.instance.currentUser.let {
            if (it.shouldRefreshUserInfo(System.currentTimeMillis())) {
                it.refreshUserInfo(null)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Opening explore is deferred until the fragments have resumed
        when (intent.getStringExtraAndRemove(EXTRA_ACTION_NAME)?.parseAction()) {
            // Explore is the only action handled for a new intent, and every other action falls
            // through.
            Action.OPEN_EXPLORE -> {
                exploreRequested = true
                exploreTargetGroupId = intent.getStringExtraAndRemove("extra_content_guide_target_group_id")
            }
            else -> {}
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the controller only when onSaveInstanceState stored a Parcelable under this
        // key.
        savedInstanceState.getParcelable<Parcelable>(EXTRA_PRESENTER_STATE)?.let {
            presenter.restoreState(it)
        }
    }

    override fun onResume() {
        super.onResume()
        ServiceDialogs.showUpdateOrRatePrompts(this)
    }

    private var exploreRequested: Boolean = false

    override fun onResumeFragments() {
        super.onResumeFragments()
        // The request is consumed once, and clearing the flag and id keeps later resumes from
        // reopening search.
        if (exploreRequested) {
            presenter.openSearch(exploreTargetGroupId)
            exploreRequested = false
            exploreTargetGroupId = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(EXTRA_PRESENTER_STATE, presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Action.valueOf is case sensitive and throws for unknown names, so "OPEN_EXPLORE" maps to
     * OPEN_EXPLORE while "open_explore" maps to null.
     */
    private fun String.parseAction() =
            try {
                Action.valueOf(this)
            } catch (e: IllegalArgumentException) {
                null
            }

    companion object IntentFactory {
        private const val EXTRA_ACTION_NAME = "extra_action_name"
        private const val EXTRA_PRESENTER_STATE = "presenter_state"

        /**
         * Starts the activity in a fresh task that replaces any existing one; with a null action
         * no extra is added, so onCreate opens nothing specific.
         */
        fun buildIntent(context: Context, action: Action? = null): Intent =
                Intent(context, RaldaTecActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).also {
                    action?.run { it.putExtra(EXTRA_ACTION_NAME, name) }
                }
    }

    /**
     * Reordering is allowed only while a filter is active; the defaults are category ALL, empty
     * search text and USER_DEFINED sort order.
     */
    class TocViewModel : PageStateViewModel(), TocView.TocModel {
        private var isFilterActive = false

        override fun canReorder() = isFilterActive

        override fun setFilterActive(active: Boolean) {
            isFilterActive = active
        }

        override var category: TocView.SectionCategory = TocView.SectionCategory.ALL

        override var searchText: CharSequence = ""

        override var sortOrder: TocView.SortOrder = TocView.SortOrder.USER_DEFINED
    }
}
