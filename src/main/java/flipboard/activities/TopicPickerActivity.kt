/*
 * Runs a first-launch topic picker. Topics are fetched once in onStart, split into rows of up to
 * four tags by TopicRowLayouter, and shown in a RecyclerView whose adapter switches between
 * loading, hidden and list states. Tapping a tag toggles it in the view model's selection map, and
 * updateContinueButton enables Continue only once three topics are picked. A cached branch session
 * adds its topic, pre-selected, at the top of the list, and later decides whether finishing opens
 * RecommendedFollowActivity or ends onboarding.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import model.BranchProperties

import com.flipboard.branch.BranchRepository

import dagger.hilt.android.AndroidEntryPoint

import flipboard.gui.CustomToast
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.board.TopicRowLayouter
import flipboard.gui.board.TopicTagRow
import flipboard.gui.bindColor as colorLazy
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

import io.reactivex.rxjava3.core.Observable

import app.ads2.CrashReporter

import observers.SimpleObserver

import userstate.UserStateHolder

import res.ColorRes
import app.res3.IdRes
import res.LayoutRes
import app.res3.StringRes

import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo

@AndroidEntryPoint
open class TopicPickerActivity : HiltTopicPickerActivity() {
    private val navFrom = "firstlaunch"
    /**
     * These getters call findViewById on every access, so they must only be used after
     * setContentView in onCreate.
     */
    private val loginButton: View
        get() = findViewById(IdRes.topic_picker_login_button)
    private val continueButton: IconButton
        get() = findViewById(IdRes.topic_picker_continue_button)
    private val legalInfoTextView: TextView
        get() = findViewById(IdRes.topic_picker_legal_info)
    private val retryButton: View
        get() = findViewById(IdRes.topic_picker_retry_button)
    /**
     * Created lazily from the activity's ViewModelProvider; createViewModel hands the base class
     * this same instance.
     */
    protected val viewModel: TopicPickerViewModel by lazy {
        ViewModelProvider(this).get(TopicPickerViewModel::class.java)
    }
    /**
     * Evaluated once on first access, so the enter and exit events share the category chosen then.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchUser) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }
    private val unusedColor by colorLazy(ColorRes.topic_picker_unused)
    /**
     * These tints are applied to the Continue button background by updateContinueButton.
     */
    private val enabledTintColor by colorLazy(ColorRes.continue_enabled)
    private val disabledTintColor by colorLazy(ColorRes.continue_disabled)
    /**
     * Assigned in onCreate and first read in onStart, which runs after it.
     */
    private lateinit var topicPickerAdapter: TopicPickerAdapter
    /**
     * Makes onStart load topics only once per activity instance; later loads come only from the
     * retry button.
     */
    private var topicsLoadStarted = false
    /**
     * Shared by every tag view; the clicked view's tag carries its TopicInfo.
     */
    private val tagClickListener = View.OnClickListener {
        onTopicTagClick(it)
    }

    class TopicPickerViewModel(
        private val branchRepository: BranchRepository
    ) : PageStateViewModel() {
        /**
         * Keyed by remoteid, so a topic has at most one entry; this map drives Continue, the
         * tap_count field and the list saved on finish.
         */
        private val selectedTopics = HashMap<String, TopicInfo>()
        /**
         * bindRow adds the remoteid of every bound topic, selected or not, and the size is
         * reported as number_items; being a set, rebinding adds no duplicates.
         */
        private val selectedTopicIds = HashSet<String>()
        val isBranchUser: Boolean
            get() = branchRepository.isInitialized

        fun getBranchSession(context: Context): BranchProperties? {
            return branchRepository.loadCachedProperties(context)
        }

        /**
         * Returns the live map, so callers change the selection directly.
         */
        fun getSelectedTopics(): HashMap<String, TopicInfo> {
            return selectedTopics
        }

        fun getSelectedTopicIds(): HashSet<String> {
            return selectedTopicIds
        }

        /**
         * Builds a TopicInfo from the cached branch properties, or returns null when none are
         * cached.
         */
        fun getBranchTopic(context: Context): TopicInfo? {
            val branchSession = getBranchSession(context)
            return if (branchSession != null) {
                TopicInfo(branchSession.remoteId, branchSession.title, true)
            } else {
                null
            }
        }
    }

    private inner class TopicRowViewHolder(
        maxTopicsPerRow: Int
    ) : RecyclerView.ViewHolder(TopicTagRow(this@TopicPickerActivity, maxTopicsPerRow)) {
        /**
         * Listener and touch scaling are set once per holder, so bindRow only updates text, tag
         * and selection.
         */
        private val tagViews: List<TopicTagView> = (itemView as TopicTagRow)
            .topicTagViews.onEach { tagView ->
                tagView.setOnClickListener(tagClickListener)
                tagView.touchScalingEnabled = true
            }

        fun bindRow(topicRow: TopicRowLayouter.TopicRow.TopicsRow) {
            val topics = topicRow.topics
            val activity = this@TopicPickerActivity
            // With four tag views and a row of two topics, indices 0 and 1 show topics and 2 and 3
            // are cleared and set GONE.
            tagViews.forEachIndexed { index, tagView ->
                if (index < topics.size) {
                    val topic = topics[index]
                    activity.viewModel.getSelectedTopicIds().add(topic.remoteid)
                    // Lets onTopicTagClick recover the topic from the clicked view.
                    tagView.tag = topic
                    tagView.setTopicText(topic.title)
                    // Read from the view model rather than the view, so a recycled view shows the
                    // state of its new topic.
                    tagView.isSelected = activity.viewModel.getSelectedTopics()
                        .containsKey(topic.remoteid)
                    tagView.visibility = View.VISIBLE
                } else {
                    tagView.text = null
                    tagView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Holds the loading row; it needs no binding, so onBindViewHolder skips it.
     */
    private class LoadingViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.topic_picker_loading_item, parent, false)
        )

    private inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val sectionAdapter = TopicRowLayouter(this@TopicPickerActivity, 4)

        /**
         * Only adds topics; the rows change on screen after a state call runs
         * notifyDataSetChanged.
         */
        fun setTopics(mainListTopics: List<TopicInfo>) {
            sectionAdapter.addTopics(mainListTopics)
        }

        fun showHiddenState() {
            sectionAdapter.state = TopicRowLayouter.DisplayState.HIDE_ALL
            notifyDataSetChanged()
        }

        fun showLoadingState() {
            sectionAdapter.state = TopicRowLayouter.DisplayState.LOADING
            notifyDataSetChanged()
        }

        fun showTopicsState() {
            sectionAdapter.state = TopicRowLayouter.DisplayState.TOPICS_LIST
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return sectionAdapter.rows.size
        }

        override fun getItemViewType(position: Int): Int {
            // The layouter's row type is matched in onCreateViewHolder, where 1 means the loading
            // row.
            return (sectionAdapter.rows[position] as TopicRowLayouter.TopicRow).type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is TopicRowViewHolder -> {
                    holder.bindRow(sectionAdapter.rows[position] as TopicRowLayouter.TopicRow.TopicsRow)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 is the loading row
            return if (viewType == 1) {
                LoadingViewHolder(parent)
            } else {
                // Other types get a four-tag row, the same four passed to the layouter.
                TopicRowViewHolder(4)
            }
        }
    }

    override fun createViewModel(): TopicPickerViewModel {
        return viewModel
    }

    override fun getNavFrom(): String {
        return navFrom
    }

    /**
     * Success fills the list. Any error, including the require failure inside onTopicsLoaded,
     * hides the list, shows a toast, records an exception and shows a retry button that calls back
     * here with isRetry true.
     */
    private fun loadTopics(adapter: TopicPickerAdapter, isRetry: Boolean) {
        retryButton.visibility = View.GONE
        adapter.showLoadingState()
        loadEditorialTopics()
            .observeOnMainThread()
            .doOnNext {
                onTopicsLoaded(adapter, it)
            }
            .doOnError { throwable ->
                adapter.showHiddenState()
                CustomToast.postMessage(this, getString(StringRes.topic_picker_load_error))
                val message = if (isRetry) {
                    "No topics to display in multi-topic picker after retry"
                } else {
                    "No topics to display in multi-topic picker"
                }
                CrashReporter.recordException(IllegalStateException(message, throwable))
                retryButton.visibility = View.VISIBLE
                // The listener is replaced on each failure, so the button keeps one handler.
                retryButton.setOnClickListener {
                    loadTopics(adapter, true)
                }
            }.subscribe(SimpleObserver<List<TopicInfo>>())
    }

    private fun onTopicsLoaded(adapter: TopicPickerAdapter, topics: List<TopicInfo>) {
        // An empty result makes require throw; since this runs inside doOnNext, the stream errors
        // and the retry path in loadTopics takes over.
        val mainListTopics: MutableList<TopicInfo> = topics.takeIf { it.isNotEmpty() }
            .orEmpty()
            .toMutableList()
        require(mainListTopics.isNotEmpty()) {
            "No results for editorial boards in multi-topic picker"
        }
        // The branch topic is selected, any listed topic with the same remoteid is removed, and it
        // is put first: editorial A, B, C with branch topic B give B, A, C with B selected.
        viewModel.getBranchTopic(this)?.let { branchTopic ->
            viewModel.getSelectedTopics()[branchTopic.remoteid] = branchTopic
            mainListTopics.removeIf {
                it.isSameTopic(branchTopic)
            }
            mainListTopics.add(0, branchTopic)
        }
        adapter.setTopics(mainListTopics)
        adapter.showTopicsState()
    }

    private fun TopicInfo.isSameTopic(topic: TopicInfo): Boolean {
        return remoteid == topic.remoteid
    }

    private fun updateContinueButton() {
        // With none picked the text asks for 3; with one picked it asks for 3 - 1 = 2 more; from
        // three on the button is enabled.
        if (viewModel.getSelectedTopics().size < 3) {
            if (viewModel.getSelectedTopics().isEmpty()) {
                continueButton.setText(getString(StringRes.topic_picker_select_count, 3))
            } else {
                continueButton.setText(getString(
                    StringRes.topic_picker_select_more_count,
                    3 - viewModel.getSelectedTopics().size
                ))
            }
            continueButton.setBackgroundTintColor(disabledTintColor)
            continueButton.isEnabled = false
        } else {
            continueButton.setText(StringRes.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(enabledTintColor)
        }
    }

    /**
     * The exit is logged before finishSelection, which may leave the screen.
     */
    private fun onContinueClick(view: View) {
        submitExitUsage(false)
        finishSelection()
    }

    /**
     * Saves the selected topics to UserStateHolder, then goes to RecommendedFollowActivity when
     * the branch session has a topicId, else finishes onboarding.
     */
    protected open fun finishSelection() {
        UserStateHolder.setSelectedTopics(viewModel.getSelectedTopics().values.toList())
        val branchSession = viewModel.getBranchSession(this@TopicPickerActivity)
        if (branchSession?.topicId != null) {
            RecommendedFollowActivity.launch(this@TopicPickerActivity)
        } else {
            UserStateHolder.finishOnboarding(this@TopicPickerActivity)
        }
    }

    /**
     * Logs an exit as an existing user and starts login; only a successful result moves on to the
     * main screen.
     */
    private fun onLoginClick(view: View) {
        submitExitUsage(true)
        AccountLoginActivity.startForResult(
            activity = this,
            navFrom = getNavFrom(),
            setupAccount = true,
            inFirstLaunch = true,
            isLoginOnly = false,
            requestCode = 24242
        ) { result ->
            if (result.isSuccessful()) {
                navigateToMain(existingUser = true)
            }
        }
    }

    /**
     * The view's selected flag decides the toggle; bindRow keeps it in step with the map, and the
     * map is updated to match.
     */
    private fun onTopicTagClick(v: View) {
        val topic: TopicInfo = v.tag as TopicInfo
        if (v.isSelected) {
            v.isSelected = false
            viewModel.getSelectedTopics().remove(topic.remoteid)
        } else {
            v.isSelected = true
            viewModel.getSelectedTopics()[topic.remoteid] = topic
        }
        updateContinueButton()
    }

    /**
     * Saves first-launch state before starting LaunchActivity; new_user is the opposite of
     * existingUser.
     */
    protected open fun navigateToMain(existingUser: Boolean) {
        saveFirstLaunchState(existingUser)
        val intent = LaunchActivity.createIntent(this, getNavFrom())
        intent.flags = 268468224
        intent.putExtra("new_user", !existingUser)
        intent.putExtra("from_first_launch", true)
        startActivity(intent)
    }

    /**
     * Clears any pending first-launch flag, sets up the list and buttons with Continue disabled at
     * zero picks, and submits the enter usage event; topics load later in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (UserStateHolder.isPendingFirstLaunch) {
            UserStateHolder.clearPendingFirstLaunch(this, getNavFrom())
        }
        interactive = false
        setContentView(LayoutRes.topic_picker_activity)
        topicPickerAdapter = TopicPickerAdapter()
        val topicsList = findViewById<RecyclerView>(IdRes.topic_picker_list)
        topicsList.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )
        topicsList.adapter = topicPickerAdapter
        updateContinueButton()
        continueButton.setOnClickListener {
            onContinueClick(it)
        }
        loginButton.setOnClickListener {
            onLoginClick(it)
        }
        SectionCoverUtil.setLegalText(legalInfoTextView, getNavFrom())
        val usage = UsageEvent.create(
            UsageEvent.EventAction.enter,
            eventCategory
        )
        usage.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usage.set(UsageEvent.CommonEventData.nav_from, getNavFrom())
        usage.submit()
    }

    override fun onStart() {
        super.onStart()
        if (!topicsLoadStarted) {
            topicsLoadStarted = true
            loadTopics(topicPickerAdapter, false)
        }
    }

    override fun getPageName(): String {
        return "topic_picker"
    }

    protected fun saveFirstLaunchState(withLogin: Boolean) {
        UserStateHolder.saveFirstLaunch(withLogin, getNavFrom())
    }

    /**
     * number_items counts distinct topics bound to rows, tap_count the currently selected topics.
     */
    private fun submitExitUsage(isLogin: Boolean) {
        val usage = UsageEvent.create(
            UsageEvent.EventAction.exit,
            eventCategory
        )
        usage.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usage.set(
            UsageEvent.CommonEventData.method,
            if (isLogin) {
                UsageEvent.MethodEventData.existing_user
            } else {
                UsageEvent.MethodEventData.unknown
            }
        )
        usage.set(UsageEvent.CommonEventData.number_items, viewModel.getSelectedTopicIds().size)
        usage.set(UsageEvent.CommonEventData.tap_count, viewModel.getSelectedTopics().size)
        usage.set(UsageEvent.CommonEventData.nav_from, getNavFrom())
        usage.set(UsageEvent.CommonEventData.success, 1)
        usage.submit()
    }

    /**
     * Fetches recommended boards on the IO scheduler and maps a null editorialResults to an empty
     * list, which onTopicsLoaded rejects.
     */
    protected open fun loadEditorialTopics(): Observable<List<TopicInfo>> {
        return FlipboardManager.instance.flapClient.getClient()
            .recommendedBoards.subscribeOnIo()
            .observeOnMainThread()
            .map { it.editorialResults ?: emptyList() }
    }

    companion object {
        /**
         * Starts the picker with a plain intent and no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, TopicPickerActivity::class.java)
            context.startActivity(intent)
        }
    }
}
