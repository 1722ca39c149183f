/*
 * Shows a local TV section picked from a list of locations. onCreate loads the location list off
 * the main thread, and onSectionsLoaded fills a spinner, builds a Section for the chosen entry and
 * hosts its SectionViewPresenter inside tvContentView. Picking another location saves it and
 * relaunches this activity with a flag; after a short delay, that flag finishes the other
 * instances of this class. Lifecycle callbacks forward visibility, restart and destroy to the
 * presenter. Since the list can arrive after onResume, pendingRefresh records that a pending
 * "visible" call still has to be delivered when loading ends.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import app.android.util.getColorCompat
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.gui.FollowButton
import flipboard.gui.SimpleOnItemSelectedListener
import flipboard.gui.bindView as bind
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.section.SectionViewPresenter
import rx.ObserverAdapter
import app.ads2.LocalSections
import flipboard.app.R

class FlipboardLocalTvActivity : FlipboardLocalTvActivityBase() {
    private val tvContentView: ViewGroup by bind(R.id.fragment_local_tv_section)
    private val loadingView: ProgressBar by bind(R.id.progressbar_local_tv_preview)
    private val spinner: Spinner by bind(R.id.spinner_local_tv_location)
    private val locationSelectorContainer: View by bind(R.id.local_tv_button_container)
    private val backButton: View by bind(R.id.button_tv_section_back)
    private val followButton: FollowButton by bind(R.id.local_tv_preview_follow_button)

    /**
     * Stays null until the sections load and the selected index exists in the list, so every
     * lifecycle call on it is null-safe.
     */
    private var sectionPresenter: SectionViewPresenter? = null

    private val sectionFeedViewModel: SectionFeedViewModel by lazy {
        ViewModelProvider(this)[SectionFeedViewModel::class.java]
    }

    /**
     * Set in onStop and cleared in onStart, so onRestart reaches the presenter only after a real
     * stop and not on the first start.
     */
    private var wasStopped = false
    /**
     * True when onResume ran before a presenter existed; onSectionsLoaded then makes the new
     * presenter visible, and onPause clears the flag.
     */
    private var pendingRefresh = false
    /**
     * Passed to markRead when the window detaches; it is still null if no section was built.
     */
    private var currentSection: Section? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenMode(true)

        setContentView(R.layout.tv_section)

        // SRC_IN keeps the shape of the indeterminate drawable and replaces only its colour with
        // yellow.
        loadingView.indeterminateDrawable.setColorFilter(
            getColorCompat(this, R.color.yellow),
            PorterDuff.Mode.SRC_IN
        )

        backButton.setOnClickListener { view -> onBackClick(this, view) }

        sectionFeedViewModel.navFrom = "flipboard_tv_home"
        // Loading runs on the IO scheduler and results are observed on the main thread, so
        // onSectionsLoaded and onSectionsError can touch views directly.
        LocalSections
            .loadSections()
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { localSectionResponse ->
                onSectionsLoaded(this, savedInstanceState, localSectionResponse) }
            .doOnError { error ->
                onSectionsError(this, error) }
            .subscribe(ObserverAdapter())
    }

    override val nav: String
        get() = "section"

    private fun onBackClick(activity: FlipboardLocalTvActivity, view: View) {
        activity.finish()
    }

    private fun onSectionsLoaded(
        activity: FlipboardLocalTvActivity,
        savedInstanceState: Bundle?,
        localSectionsResponse: List<ValidSectionLink>
    ) {
        val progressBar = activity.loadingView
        progressBar.visibility = View.GONE

        // The detected local location wins, then the saved index, then the first entry; for
        // example, -1 from findLocalLocationIndex and a selectedIndex of 3 give 3.
        val selection: Int =
            when {
                LocalSections.findLocalLocationIndex() > -1 ->
                    LocalSections.findLocalLocationIndex()

                LocalSections.selectedIndex > -1 ->
                    LocalSections.selectedIndex

                else -> 0
            }

        val adapter = ArrayAdapter(
            activity,
            R.layout.tv_guide_tile_location,
            localSectionsResponse.map { it.title })

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        activity.spinner.adapter = adapter
        // The selection is set before the listener is attached, and the listener ignores the index
        // equal to selection, so showing the initial choice never triggers a relaunch.
        activity.spinner.setSelection(selection)

        activity.spinner.onItemSelectedListener =
            object : SimpleOnItemSelectedListener() {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    indexSelected: Int,
                    l: Long
                ) {
                    // Only a real change saves and relaunches; for example, a selection of 2
                    // changed to 5 saves 5 and starts a new instance without a transition
                    // animation.
                    if (indexSelected != selection) {
                        LocalSections.saveLocation(indexSelected)
                        launch(activity, true)
                    }
                }
            }
        activity.locationSelectorContainer.visibility = View.VISIBLE
        // An empty list or an out-of-range selection builds nothing, which leaves sectionPresenter
        // null and any pendingRefresh still set.
        localSectionsResponse.getOrNull(selection)?.let { section ->
            val sectionFLItem: Section = FlipboardManager.instance
                .currentUser.getOrCreateSection(
                    section.remoteId,
                    null,
                    section.title,
                    section.service,
                    null,
                    false
                )

            val followbutton: FollowButton = activity.followButton

            followbutton.setSection(sectionFLItem)
            followbutton.setButtonCentered(true)
            followbutton.from = "flipboard_tv_home"

            // The presenter starts inactive, with its toolbar, follow button and flip-to-refresh
            // turned off, because this activity supplies its own follow button and back control.
            val sectionPresenter =
                SectionViewPresenter(
                    "flipboard_tv_home",
                    navFromSection = null,
                    navFromItem = null,
                    showToolbar = false,
                    section = sectionFLItem,
                    followButtonEnabled = false,
                    enableFlipToRefresh = false,
                    launchedFromOtherApp = false,
                    suppressMagazineCover = false,
                    active = false,
                    getActivity = { activity }
                )
            // The presenter is created with the saved state before its contentView is added to the
            // container.
            sectionPresenter.onCreate(savedInstanceState)
            activity.tvContentView
                .addView(sectionPresenter.contentView)

            // Delivers the visibility that onResume could not send because the presenter did not
            // exist yet.
            if (activity.pendingRefresh) {
                activity.pendingRefresh = false
                sectionPresenter.onVisibilityChanged(true)
            }

            // Stored last so that onPause, onResume, onStart and onDestroy reach the fully set-up
            // presenter.
            activity.sectionPresenter = sectionPresenter
            activity.currentSection = sectionFLItem
        }
    }

    /**
     * Only the progress bar changes, so no section or follow button is shown.
     */
    private fun onSectionsError(activity: FlipboardLocalTvActivity, throwable: Throwable) {
        val progressBar = activity.loadingView
        progressBar.visibility = View.GONE
    }

    override fun onDestroy() {
        // The presenter is torn down before the activity's own onDestroy.
        sectionPresenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.markRead(currentSection, null)
    }

    /**
     * Null until a presenter exists; afterwards, the items come from the presenter.
     */
    override val reportFeedItems: List<FeedItem>?
        get() = sectionPresenter?.getItems()

    override fun onPause() {
        super.onPause()
        // Cleared so that a load finishing while paused does not mark the section visible.
        this.pendingRefresh = false
        sectionPresenter?.onVisibilityChanged(false)
    }

    override fun onResume() {
        super.onResume()
        val sectionPresenter = this.sectionPresenter
        // Resumed before loading finished, so the visible call is deferred to onSectionsLoaded.
        if (sectionPresenter == null) {
            this.pendingRefresh = true
        } else {
            sectionPresenter.onVisibilityChanged(true)
        }
    }

    override fun onStart() {
        super.onStart()
        val startIntent = intent

        // The extra is set only by launch, so only instances started by a location change close
        // their siblings.
        if (startIntent.getBooleanExtra(
                "should_finish_other_section_activities",
                false
            )
        ) {
            val timeToDelayClosureInMs: Long = 300

            // After 300 ms, every other instance of this class is finished, and then the extra is
            // removed so later onStart calls on this instance skip this step.
            FlipboardManager.instance.postDelayedFunction(timeToDelayClosureInMs) {
                FlipboardActivity.forEachActivity(FlipboardLocalTvActivity::class.java) { activity ->
                    if (activity !== this) {
                        activity.finish()
                    }
                }
                startIntent.removeExtra("should_finish_other_section_activities")
            }
        }

        if (wasStopped) {
            sectionPresenter?.onRestart()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    companion object {

        /**
         * The extra is always set to true; a true overrideTransition passes 0 and 0 to
         * overridePendingTransition, which turns off the switch animation.
         */
        fun launch(activity: Activity, overrideTransition: Boolean = false) {
            val intent =
                Intent(activity, FlipboardLocalTvActivity::class.java).apply {
                    putExtra(
                        "should_finish_other_section_activities",
                        true
                    )
                }
            activity.startActivity(intent)
            if (overrideTransition) {
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
