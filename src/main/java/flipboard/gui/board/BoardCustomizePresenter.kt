/*
 * Builds and drives a bottom sheet for choosing which topics a board follows, or, for the
 * cover-stories feed, which topics and (under the For You experiment) magazines the user follows.
 * The constructor inflates the layout and fills the picker from one of three loaders, chosen by
 * section kind and experiment. It also wires search, cancel and done. Picker selections replace
 * selectedTopics, and topicChanges compares that set with initialTopics to decide what saveChanges
 * sends. Saving either follows and unfollows sections on the user or updates or creates a board
 * through the API, then waits for a user-state sync before reporting and dismissing. The companion
 * show attaches contentView to the activity's sheet, and dismissal disposes pending feed work and
 * reports whether a board was created.
 */
package flipboard.gui.board

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.text.toSpannable
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding4.widget.textChanges
import experiments.ForYouExperiment
import flipboard.activities.FlipboardActivity as BaseActivity
import flipboard.gui.CustomToast
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.gui.bindDimen
import flipboard.io.FavoritesManager as FavoritesHelper
import flipboard.model.BoardRanking
import flipboard.model.Image
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.service.AppManager
import flipboard.service.BoardRequest as BoardCreatedMessage
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.service.User2 as User
import flipboard.service.AppSettings
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import resources.R
import rx.ObserverAdapter
import app.android.util.BottomSheetUtil as AndroidUtil
import app.android.util.MessageFormatter
import app.android.util.getColorCompat
import app.android.util.observeOnIo
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.usage.UsageEvents
import app.ads2.bindToActivity

/**
 * All wiring happens during construction, so one instance serves exactly one showing of the sheet;
 * the companion show creates it and hands its contentView to the activity's bottom sheet.
 */
class BoardCustomizePresenter(
    private val section: Section,
    val flipboardActivity: BaseActivity,
    parentBottomSheet: BottomSheetLayout,
    private val navMethod: UsageEvent.MethodEventData?,
    private val navFrom: String,
    positiveButtonStringResId: Int,
    negativeButtonStringResId: Int,
    notifyDismissed: (Boolean) -> Unit
) {
    /**
     * Inflated against parentBottomSheet only for layout params (attachToRoot is false); the view
     * is attached later by showWithSheetView in show.
     */
    val contentView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.topic_customize, parentBottomSheet, false)
    /**
     * Each lookup uses !!, so a layout missing one of these ids fails while the presenter is being
     * built rather than on first use.
     */
    private val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.topic_customize_picker)!!
    private val titleView: TextView = contentView.findViewById(R.id.topic_customize_title)!!
    private val subtitleView: TextView = contentView.findViewById(R.id.topic_customize_subtitle)!!
    private val searchBar: FLSearchEditText = contentView.findViewById(R.id.topic_customize_search_bar)!!
    private val searchIcon: View = contentView.findViewById(R.id.topic_customize_search_icon)!!
    private val searchWrapper: LinearLayout = contentView.findViewById(R.id.topic_customize_search_wrapper)!!
    private val navBackButton: View = contentView.findViewById(R.id.topic_customize_nav_back_button)!!
    private val buttonsContainer: View = contentView.findViewById(R.id.topic_customize_buttons_container)!!
    private val cancelButton: TextView = contentView.findViewById(R.id.topic_customize_cancel)!!
    private val doneButton: IconButton = contentView.findViewById(R.id.topic_customize_done)!!
    private val maestraButton: ImageButton = contentView.findViewById(R.id.customize_maestra)!!
    private val followingTabLayout: TabLayout = contentView.findViewById(R.id.topic_customize_tab_layout)!!
    /**
     * Read during init to narrow the first width passed to configureTopicPicker by three item
     * spacings.
     */
    private val itemSpacing: Int by contentView.bindDimen(R.dimen.topic_picker_item_spacing)

    // Topics the board or feed had when the sheet was opened
    private var initialTopics: Set<TopicInfo> = emptySet()

    // Topics currently selected in the picker
    var selectedTopics: Set<TopicInfo> = emptySet()

    /**
     * Stays null unless loadExistingBoard finds a matching board; saveChanges uses null to choose
     * creating a board over updating one, and to decide whether a save counts as a new board.
     */
    private var boardId: String? = null
    /**
     * Replaced by the loaded board's subsections, the followed items, or the saved board's
     * subsections; only read to build target_id in logEditEvent.
     */
    private var subsections: List<TopicInfo> = emptyList()
    /**
     * Filtered out of every suggestion and search list so the root never shows up as its own
     * subtopic; appended to the ids when a new board is created.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Set only after a save returns a board; the dismiss listener logs an edit event only while
     * this is false, since a successful save already logged one with success 1.
     */
    private var boardLoaded: Boolean = false
    /**
     * Handed to notifyDismissed when the sheet closes, so the caller learns whether this sheet
     * created a board.
     */
    private var newBoardCreated: Boolean = false
    /**
     * Falls back to a placeholder string when the section has no display title, so the formatted
     * title and subtitles always have an argument.
     */
    private val topicTitle: String = section.displayTitle ?: flipboardActivity.getString(R.string.placeholder_title)
    /**
     * -1 until a board is loaded; sent as the version with updateBoardSections and overwritten by
     * showMaestraDialog with the fetched board's version, or 0 if none.
     */
    private var boardVersion = -1
    /**
     * Holds the feed-update chain started by updateFeeds; disposed when the sheet is dismissed so
     * its completion no longer refreshes the picker.
     */
    private var subscription: Disposable? = null

    // Sections whose feeds were already requested to load author and image
    private val addedSectionIds = mutableListOf<String>()

    init {
        val personalizeFormatString = flipboardActivity.getString(R.string.fine_tune_board_title_format)
        // Cover stories show their title as is; other sections get a leading '#', e.g. "Science"
        // becomes "#Science".
        val topicTitleArg = if (section.isCoverStories()) topicTitle else "#" + topicTitle
        val spannableTitle = MessageFormatter.format(personalizeFormatString, topicTitleArg).toSpannable()
        // The span range is taken from where %s sits in the unformatted string, so it covers the
        // title only if formatting leaves the text before %s unchanged; e.g. "Fine tune %s" with
        // "#Science" gives start 10 and end 18.
        val start = personalizeFormatString.indexOf("%s")
        val end = topicTitleArg.length + start
        // INCLUSIVE_EXCLUSIVE means text inserted at the start of the range takes the red color,
        // while text appended at its end does not.
        spannableTitle.setSpan(ForegroundColorSpan(flipboardActivity.getColorCompat(R.color.brand_red)),
                start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        titleView.text = spannableTitle
        // Three cases in order: cover stories with the experiment on, cover stories without it,
        // then any other section, whose subtitle embeds topicTitle.
        subtitleView.text = when {
            section.isCoverStories() && ForYouExperiment.isEnabled() -> flipboardActivity.getString(R.string.for_you_subtitle)
            section.isCoverStories() -> flipboardActivity.getString(R.string.trending_subtitle)
            else -> flipboardActivity.getString(R.string.default_subtitle, topicTitle)
        }
        // Usable width is the display width minus the picker's horizontal padding; e.g. 1080 px
        // with 32 px padding on each side gives 1016, and with 8 px spacing the first argument
        // becomes 992.
        val pickerWidth = AndroidUtil.getDisplayWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight
        topicPicker.configureTopicPicker(
                pickerWidth - itemSpacing * 3,
                pickerWidth,
                R.layout.topic_picker_tile,
                R.layout.topic_picker_header,
                when {
                    // The header string follows the same three-way split as the subtitle; the
                    // final boolean argument is true only for cover stories under the experiment.
                    section.isCoverStories() && ForYouExperiment.isEnabled() -> R.string.customize_search_results_group_name
                    section.isCoverStories() -> R.string.trending_topics_header
                    else -> R.string.suggested_topics_header
                },
                R.string.topics_search_more,
                section.isCoverStories() && ForYouExperiment.isEnabled()
        )
        // Hidden by default; only the For You cover-stories branch below makes the tabs visible,
        // and setSearchMode applies the same rule later.
        followingTabLayout.visibility = View.GONE

        if (section.isCoverStories()) {
            if (ForYouExperiment.isEnabled()) {
                // The search wrapper's bottom margin is dropped so the tab row sits directly under
                // it.
                val params = searchWrapper.layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = 0
                searchWrapper.layoutParams = params
                val followingTab = followingTabLayout.newTab()
                followingTab.text = flipboardActivity.getText(R.string.following)
                val moreToFollowTab = followingTabLayout.newTab()
                moreToFollowTab.text = flipboardActivity.getText(R.string.more_to_follow)
                // Tab order and the picker's starting display mode both follow the experiment's
                // ordering flags, so the first tab always matches the mode shown first.
                if (ForYouExperiment.isFollowingTabFirst()) {
                    followingTabLayout.addTab(followingTab)
                    followingTabLayout.addTab(moreToFollowTab)
                    topicPicker.setTabDisplayMode(TopicPickerModel.DisplayMode.FOLLOWING_ONLY)
                } else if (ForYouExperiment.isMoreToFollowTabFirst()) {
                    followingTabLayout.addTab(moreToFollowTab)
                    followingTabLayout.addTab(followingTab)
                    topicPicker.setTabDisplayMode(TopicPickerModel.DisplayMode.MORE_TO_FOLLOW_ONLY)
                }
                // Selecting the first tab happens before the listener is added, so this initial
                // selection logs no usage event.
                followingTabLayout.getTabAt(0)?.select()
                followingTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    // Position 0 maps to whichever mode the experiment put first and any other
                    // position maps to the other mode; each selection records the mode shown as
                    // the event type and submits one event.
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.personalize_for_you)
                        // The first tab shows whichever mode the experiment puts first
                        if (tab?.position == 0) {
                            if (ForYouExperiment.isFollowingTabFirst()) {
                                topicPicker.setTabDisplayMode(TopicPickerModel.DisplayMode.FOLLOWING_ONLY)
                                event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.following)
                            } else {
                                topicPicker.setTabDisplayMode(TopicPickerModel.DisplayMode.MORE_TO_FOLLOW_ONLY)
                                event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.more_to_follow)
                            }
                        } else if (ForYouExperiment.isFollowingTabFirst()) {
                            topicPicker.setTabDisplayMode(TopicPickerModel.DisplayMode.MORE_TO_FOLLOW_ONLY)
                            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.more_to_follow)
                        } else {
                            topicPicker.setTabDisplayMode(TopicPickerModel.DisplayMode.FOLLOWING_ONLY)
                            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.following)
                        }
                        event.submit()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}

                    override fun onTabReselected(tab: TabLayout.Tab?) {}
                })
                followingTabLayout.visibility = View.VISIBLE
            }
            // For cover stories the picker starts from the user's followed sections, loaded in the
            // background, while recommendations load in parallel; other sections load their board
            // instead.
            updateFollowedItemsInForYou(false)
            if (ForYouExperiment.isEnabled()) loadForYouRecommendations() else loadRecommendedBoards()
        } else {
            loadExistingBoard()
        }
        // Runs once here so that, under the experiment, done starts disabled while nothing has
        // changed.
        updateDoneButtonState()
        topicPicker.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, isSelected: Boolean) {
                // A quasi-topic tile acts as an entry into search: it opens search mode and resets
                // the list instead of changing the selection.
                if (topicInfo.isQuasiTopic) {
                    setSearchMode(true)
                    topicPicker.resetTopicPickerList()
                } else {
                    // After any user toggle the picker's map is the source of the selection; the
                    // set is rebuilt from its values each time.
                    selectedTopics = currentSelectedTopics.values.toSet()
                    updateDoneButtonState()
                }
            }
        }
        // Gaining focus enters search mode and expands the sheet; losing focus does nothing here,
        // as leaving search goes through navBackButton.
        searchBar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSearchMode(true)
                parentBottomSheet.expandSheet()
                topicPicker.resetTopicPickerList()
            }
        }

        // Typing is debounced by 250 ms and fed to switchMap, so a newer term drops results still
        // pending for an older one.
        searchBar.textChanges()
                .debounce(250L, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .switchMap { text ->
                    val term = text.toString().trim()
                    // Only a non-blank trimmed term searches; blank input resets the picker and
                    // emits nothing.
                    if (term.isNotEmpty()) {
                        (if (section.isCoverStories() && ForYouExperiment.isEnabled()) {
                            // One request asks for the larger of the two configured counts, then
                            // each category is cut to its own count; e.g. topic count 5 and
                            // magazine count 3 requests 5, keeps 5 topic results and 3 from every
                            // other category.
                            AppManager.instance.flapClient
                                    .searchSectionsWithCount(term, Math.max(AppSettings.config().forYouSearchMagazineDisplayCount, AppSettings.config().forYouSearchTopicDisplayCount))
                                    .map<List<TopicInfo>> { response ->
                                        val resultsList = ArrayList<TopicInfo>()
                                        for (searchSection in response) {
                                            // Any category other than the topic feed type uses the
                                            // magazine count.
                                            val categoryDisplayCount = if (searchSection.category == SearchResultItem.FEED_TYPE_TOPIC) {
                                                AppSettings.config().forYouSearchTopicDisplayCount
                                            } else {
                                                AppSettings.config().forYouSearchMagazineDisplayCount
                                            }
                                            // The root topic is removed before take, so filtering
                                            // it out does not shrink a category below its count.
                                            resultsList.addAll(searchSection.searchResultItems.filter {
                                                it.remoteid != rootTopicRemoteId
                                            }.take(categoryDisplayCount).map {
                                                val topicInfo = TopicInfo()
                                                topicInfo.feedType = it.feedType
                                                topicInfo.remoteid = it.remoteid as String
                                                topicInfo.title = it.title
                                                topicInfo.author = it.magazineAuthor
                                                // Search results carry only an image URL, so the
                                                // tile image is built with a null first argument and
                                                // that URL.
                                                topicInfo.tileImage = Image(null, it.imageURL)
                                                topicInfo
                                            })
                                        }
                                        resultsList
                                    }
                                    .onErrorResumeNext { Observable.empty() }
                        } else {
                            // The non-For You search is restricted to the "topic" type and stamps
                            // every result with feedType "topic".
                            AppManager.instance.flapClient.searchSectionsByType(term, "topic")
                                    .observeOnMainThread()
                                    .map<List<TopicInfo>> { response ->
                                        response.searchResultItems.filter {
                                            it.remoteid != rootTopicRemoteId
                                        }.map {
                                            val topicInfo = TopicInfo()
                                            topicInfo.feedType = "topic"
                                            topicInfo.remoteid = it.remoteid as String
                                            topicInfo.title = it.title
                                            topicInfo
                                        }
                                    }
                                    .onErrorResumeNext { Observable.empty() }
                        }).doOnNext { searchResults ->
                            contentView.post {
                                topicPicker.showSearchResults(
                                        searchResults,
                                        flipboardActivity.getString(R.string.customize_search_results_group_name),
                                        if (ForYouExperiment.isEnabled() && section.isCoverStories()) flipboardActivity.getString(R.string.topics_search_more) else null
                                )
                            }
                        }
                    } else {
                        // A blank term in search mode restores the unfiltered list; outside search
                        // it clears the picker and scrolls to the top.
                        if (searchBar.isFocused) {
                            topicPicker.resetTopicPickerList()
                        } else {
                            topicPicker.clearAndScrollToTop()
                        }
                        Observable.empty()
                    }
                }
                .subscribe(ObserverAdapter())

        // Leaving search clears the text, which after the debounce runs the blank-term branch, and
        // then restores normal mode, focus and keyboard.
        navBackButton.setOnClickListener {
            searchBar.setText("")
            setSearchMode(false)
            topicPicker.clearAndScrollToTop()
            contentView.requestFocus()
            AndroidUtil.hideSoftKeyboard(flipboardActivity)
        }

        // With no changes cancel closes at once; otherwise a confirmation dialog asks before
        // discarding.
        cancelButton.setText(negativeButtonStringResId)
        cancelButton.setOnClickListener {
            val (topicsToAdd, topicsToRemove) = topicChanges()
            if (topicsToAdd.isEmpty() && topicsToRemove.isEmpty()) {
                parentBottomSheet.dismissSheet()
            } else {
                MaterialAlertDialogBuilder(contentView.context)
                        .setTitle(R.string.discard_changes_title)
                        .setMessage(R.string.discard_changes_message)
                        .setPositiveButton(R.string.discard) { _, _ -> parentBottomSheet.dismissSheet() }
                        .setNegativeButton(R.string.keep_editing, null)
                        .setOnDismissListener { parentBottomSheet.sheetView.visibility = View.VISIBLE }
                        .show()
                // The sheet is hidden while the dialog shows; the dialog's dismiss listener shows
                // it again whichever button was pressed.
                parentBottomSheet.sheetView.visibility = View.GONE
            }
        }
        doneButton.setText(positiveButtonStringResId)
        doneButton.setOnClickListener {
            // A section that requires subsections cannot be saved with nothing selected; an alert
            // is shown and nothing else happens.
            if (section.requiresSubsections && selectedTopics.isEmpty()) {
                CustomToast.postAlert(flipboardActivity, flipboardActivity.getString(R.string.select_at_least_one_topic))
                return@setOnClickListener
            }
            val (topicsToAdd, topicsToRemove) = topicChanges()
            // Removing a favorited topic asks for confirmation first and saves only on the
            // positive button.
            val favoritesToRemove = topicsToRemove.filter { FavoritesHelper.isFavorite(it.remoteid) }
            if (favoritesToRemove.isNotEmpty()) {
                // Titles are placed after the message with a blank line before them and one per
                // line; e.g. A and B give "\n\nA\nB\n".
                val favoriteTitles = favoritesToRemove.joinToString("\n", "\n\n", "\n") { it.title }
                // Singular or plural wording depending on how many favorites would be removed.
                val messageRes = if (favoritesToRemove.size > 1) R.string.remove_favorites_warning else R.string.remove_favorite_warning
                MaterialAlertDialogBuilder(contentView.context)
                        .setTitle(R.string.remove_favorites_title)
                        .setMessage(contentView.context.getString(messageRes) + favoriteTitles)
                        .setPositiveButton(R.string.remove) { _, _ -> saveChanges(topicsToRemove, topicsToAdd, boardVersion, parentBottomSheet) }
                        .setNegativeButton(R.string.not_now, null)
                        .setOnDismissListener { parentBottomSheet.sheetView.visibility = View.VISIBLE }
                        .show()
                parentBottomSheet.sheetView.visibility = View.GONE
            } else if (topicsToAdd.isEmpty() && topicsToRemove.isEmpty()) {
                parentBottomSheet.dismissSheet()
            } else {
                saveChanges(topicsToRemove, topicsToAdd, boardVersion, parentBottomSheet)
            }
        }
        // Runs on every dismissal, whether from cancel, done, a save or the sheet itself.
        parentBottomSheet.addOnSheetDismissedListener {
            subscription?.dispose()
            // An edit event with success 0 is logged only when no save produced a board.
            if (!boardLoaded) {
                logEditEvent()
            }
            notifyDismissed(newBoardCreated)
        }

        // The extra button is shown and wired only in internal builds.
        if (AppManager.instance.isInternalBuild) {
            maestraButton.visibility = View.VISIBLE
            maestraButton.setOnClickListener { showMaestraDialog() }
        } else {
            maestraButton.visibility = View.GONE
        }
    }

    /**
     * Lazy so the same instance is both added and removed by setSearchMode; returning true
     * consumes the back press, and the simulated click leaves search mode, which removes the
     * listener again.
     */
    private val onBackPressedListener: BaseActivity.OnBackPressedListener by lazy {
        BaseActivity.OnBackPressedListener {
            navBackButton.performClick()
            true
        }
    }

    /**
     * Loads the section's board, or all boards when the section is not a board, and picks the last
     * one whose root topic matches the section's root topic or remote id. A match fills boardId,
     * version and the initial and selected sets with its subsections, all marked selected.
     * doFinally then loads the suggestion groups for the root topic whether the lookup succeeded
     * or failed, so suggestions still appear without a board.
     */
    private fun loadExistingBoard() {
        val boards = if (section.isBoard()) AppManager.instance.flapClient.api.getBoards(section.boardId) else AppManager.instance.flapClient.api.getAllBoards()
        boards.subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    val existingBoard = response.results.lastOrNull { board ->
                        board.rootTopic?.remoteid?.let { boardRootTopicId ->
                            Section.remoteIdsMatch(boardRootTopicId, section.meta.rootTopic ?: section.remoteId)
                        } == true
                    }
                    if (existingBoard != null) {
                        boardId = existingBoard.boardId
                        // Marked selected before handing them to the picker so their tiles appear
                        // checked.
                        existingBoard.subsections.forEach { it.isSelected = true }
                        subsections = existingBoard.subsections
                        rootTopicRemoteId = existingBoard.rootTopic?.remoteid
                        topicPicker.setTopicsAndMagazines(existingBoard.subsections.filter {
                            it.remoteid != rootTopicRemoteId
                        }, emptyList())
                        initialTopics = existingBoard.subsections.toSet()
                        selectedTopics = initialTopics
                        boardVersion = existingBoard.version
                    } else {
                        // With no matching board the section itself is the root for suggestions
                        // and for a board created later.
                        rootTopicRemoteId = section.remoteId
                    }
                }
                .doFinally {
                    // Set inside flatMap before any group is emitted, so every group sees the
                    // final value.
                    var useSingleHeader = false
                    AppManager.instance.flapClient.api.customizeBoard(rootTopicRemoteId)
                            .subscribeOnIo()
                            .flatMap { response ->
                                useSingleHeader = response.groups.size == 1
                                Observable.fromIterable(response.groups)
                            }
                            .observeOnMainThread()
                            .doOnNext { group ->
                                var title = contentView.context.getString(R.string.customize_topics_about_title, topicTitle)
                                // With a single group the header is the formatted about-title;
                                // with several, each group uses its own title when it has one.
                                if (!useSingleHeader) {
                                    group.title?.let { title = it }
                                }
                                topicPicker.setTopicPickerGroup(TopicPickerGroup(title, null, topics = group.subsections.filter {
                                    it.remoteid != rootTopicRemoteId
                                }.toMutableList()))
                                // Topics flagged preselect are marked and merged into the
                                // selection; the section's flag is cleared once all groups
                                // complete, so a later opening does not preselect again.
                                if (section.shouldPreselectTopics) {
                                    val preselected = group.subsections.filter { it.preselect }
                                    preselected.forEach { it.isSelected = true }
                                    selectedTopics = selectedTopics + preselected
                                    topicPicker.refreshAdapter()
                                }
                            }
                            .doOnComplete { section.shouldPreselectTopics = false }
                            .subscribe(ObserverAdapter())
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Fetches the user's boards and then the recommended boards, keeping only editorial
     * recommendations that are not already the root of one of those boards; e.g. recommendations
     * A, B, C with an existing board rooted at B leave A and C. A null editorial list counts as
     * empty.
     */
    private fun loadRecommendedBoards() {
        AppManager.instance.flapClient.api.getAllBoards()
                .subscribeOnIo()
                .flatMap { boardsResponse ->
                    AppManager.instance.flapClient.api.getRecommendedBoards()
                            .subscribeOnIo()
                            .map { recommendedBoards ->
                                (recommendedBoards.editorialResults ?: emptyList()).filter { topic ->
                                    boardsResponse.results.firstOrNull { board ->
                                        board.rootTopic?.remoteid?.let { boardRootTopicId ->
                                            Section.remoteIdsMatch(topic.remoteid, boardRootTopicId)
                                        } ?: false
                                    } == null
                                }.toList()
                            }
                }
                .observeOnMainThread()
                .doOnNext { topics ->
                    topicPicker.setTopicPickerGroup(TopicPickerGroup(flipboardActivity.getString(R.string.recommended_cns), topics = topics.toMutableList()))
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Fetches recommendations with the configured topic and magazine counts and takes the streams
     * flagged as recommended topics and recommended magazines. Items already in initialTopics,
     * compared by remote id, are dropped. Magazines' social ids are then sent to fetchCommentary
     * to fill follower counts before both lists go to the picker as one group with two headers.
     */
    private fun loadForYouRecommendations() {
        AppManager.instance.flapClient
                .fetchForYouRecommendations(AppSettings.config().forYouRecommendedTopicDisplayCount, AppSettings.config().forYouRecommendedMagazineDisplayCount)
                .subscribeOnIo()
                .observeOnIo()
                .doOnNext { stream ->
                    val topics = stream.stream?.find { it.isRecommendedTopics }?.items?.mapNotNull { it.section }?.filterNot { topic ->
                        topic.remoteid?.let { recommendedRemoteId ->
                            initialTopics.find { Section.remoteIdsMatch(recommendedRemoteId, it.remoteid) } != null
                        } ?: false
                    } ?: emptyList()

                    val magazines = stream.stream?.find { it.isRecommendedMagazines }?.items?.mapNotNull { it.section }?.filterNot { magazine ->
                        magazine.remoteid?.let { recommendedRemoteId ->
                            initialTopics.find { Section.remoteIdsMatch(recommendedRemoteId, it.remoteid) } != null
                        } ?: false
                    } ?: emptyList()

                    // Magazines without a social id are left out of the commentary request and
                    // simply get no follower count.
                    val magazineIds = magazines.mapNotNull { it.socialId }
                    AppManager.instance.fetchCommentary(magazineIds) { result ->
                        val topicInfos = topics.map { TopicInfo(it) }
                        val magazineInfos = magazines.map { TopicInfo(it) }
                        result.items.forEach { commentary ->
                            val followerMetric = commentary.profileMetrics.find { it.type == "follower" }
                            // Only the "follower" metric is used; a commentary without it sets an
                            // empty string, and a commentary whose id matches no magazine is
                            // ignored.
                            val formattedFollowerCount = followerMetric?.value ?: ""
                            magazineInfos.find { it.socialId == commentary.id }?.followersFormatted = formattedFollowerCount
                        }
                        // Posted to the view so the picker is changed on the main thread, wherever
                        // the commentary callback runs.
                        contentView.post {
                            topicPicker.setTopicPickerGroup(TopicPickerGroup(
                                    flipboardActivity.getString(R.string.recommended_topics),
                                    flipboardActivity.getString(R.string.recommended_magazines),
                                    topics = topicInfos.toMutableList(),
                                    magazines = magazineInfos.toMutableList()
                            ))
                        }
                    }
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * success is 1 only once a save returned a board; target_id is the subsections' remote ids
     * joined by commas, e.g. "a,b".
     */
    private fun logEditEvent() {
        val event = UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        event.set(UsageEvent.CommonEventData.success, if (boardLoaded) 1 else 0)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        event.set(UsageEvent.CommonEventData.method, navMethod)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.target_id, subsections.joinToString(",") { it.remoteid })
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.submit()
    }

    /**
     * Loads the section's board and builds an ordered map of candidate exclusion ids to their
     * excluded flag, then shows them as a checklist with a ranking spinner. On done, the checked
     * states are compared with the board's current exclusions, and an update is sent only if an
     * exclusion or the ranking changed. Load failures show a generic error.
     */
    private fun showMaestraDialog() {
        AppManager.instance.flapClient.api.getBoards(section.boardId)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    val board = response.results.firstOrNull()
                    val rootTopicId = board?.rootTopic?.remoteid
                    val currentRanking = board?.ranking ?: BoardRanking.PERSONALIZED
                    var selectedRanking = currentRanking
                    // The cover-stories id gets a fixed candidate, otherwise the root topic is the
                    // candidate; with no board and another section the list starts empty.
                    val exclusionsMap: MutableMap<String, Boolean> = if (section.remoteId == "auth/flipboard/coverstories") {
                        linkedMapOf("flipboard/maestra%2Fcf" to false)
                    } else if (rootTopicId != null) {
                        linkedMapOf(rootTopicId to false)
                    } else {
                        linkedMapOf()
                    }
                    // Overwrites the shared boardVersion; with no board the version becomes 0.
                    boardVersion = board?.version ?: 0
                    val boardExclusions = (board?.excludedSubsections ?: emptyList()).map { it.remoteid }
                    // Current exclusions are set to true, which also adds ids not among the
                    // candidates, so every existing exclusion appears in the list.
                    boardExclusions.forEach { exclusionsMap[it] = true }
                    val topicIds = exclusionsMap.keys.toTypedArray()

                    val dialog = SwipeDismissBottomSheetDialog(flipboardActivity)
                    val addTopicsView = LayoutInflater.from(flipboardActivity).inflate(R.layout.dialog_add_topics_to_sheet, null)
                    val topicsListView = addTopicsView.findViewById<ListView>(R.id.list)!!
                    val adapterList = topicIds.map { topic ->
                        (if (topic == rootTopicId) "Exclude Root Topic " else "Exclude ") + topic
                    }.toTypedArray()
                    topicsListView.adapter = object : ArrayAdapter<String>(flipboardActivity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, adapterList) {
                        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                            // Each bound row's check is taken from the map, keeping the list
                            // consistent with it as rows are recycled.
                            topicsListView.setItemChecked(position, exclusionsMap[topicIds[position]] ?: false)
                            return super.getView(position, convertView, parent)
                        }
                    }
                    topicsListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                    // A click writes the row's new checked state back into the map, so the map
                    // holds the user's choices when done is pressed.
                    topicsListView.setOnItemClickListener { _, _, position, _ ->
                        exclusionsMap[topicIds[position]] = topicsListView.isItemChecked(position)
                    }

                    val rankingSpinner = addTopicsView.findViewById<Spinner>(R.id.ranking)!!
                    // A missing ranking defaults to PERSONALIZED, and the spinner lists all
                    // BoardRanking values in declaration order, starting at the current one.
                    val rankingValues = BoardRanking.values()
                    rankingSpinner.adapter = ArrayAdapter(flipboardActivity, android.R.layout.simple_list_item_1, android.R.id.text1, rankingValues.map { it.display })
                    rankingSpinner.setSelection(rankingValues.indexOf(selectedRanking))
                    rankingSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            selectedRanking = rankingValues[position]
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }

                    val dialogDoneButton = addTopicsView.findViewById<Button>(R.id.done_button)!!
                    dialogDoneButton.setOnClickListener {
                        dialog.dismiss()
                        val exclusionsToAdd = ArrayList<String>()
                        val exclusionsToRemove = ArrayList<String>()
                        // Checked and not already excluded goes to the add list; unchecked but
                        // currently excluded goes to the remove list; e.g. current {x}, checked
                        // {y} gives add [y], remove [x].
                        for ((topicId, excluded) in exclusionsMap) {
                            if (excluded) {
                                if (!boardExclusions.contains(topicId)) {
                                    exclusionsToAdd.add(topicId)
                                }
                                continue
                            }
                            if (boardExclusions.contains(topicId)) {
                                exclusionsToRemove.add(topicId)
                            }
                        }
                        // The ranking is sent as its lowercased enum name along with the version
                        // read when the dialog opened.
                        if (exclusionsToAdd.isNotEmpty() || exclusionsToRemove.isNotEmpty() || selectedRanking != currentRanking) {
                            AppManager.instance.flapClient.api
                                    .updateBoardRanking(section.boardId, exclusionsToAdd, exclusionsToRemove, selectedRanking.name.lowercase(), boardVersion)
                                    .subscribeOnIo()
                                    .doOnComplete {
                                        // refresh board
                                        FeedUpdater.updateFeed(section, true, false)
                                    }
                                    .doOnError {
                                        CustomToast(flipboardActivity).showError(flipboardActivity.getString(R.string.generic_error))
                                    }
                                    .subscribe(ObserverAdapter())
                        }
                    }
                    dialogDoneButton.text = flipboardActivity.getString(R.string.done)
                    val dialogCancelButton = addTopicsView.findViewById<Button>(R.id.cancel_button)!!
                    dialogCancelButton.setOnClickListener { dialog.dismiss() }
                    dialogCancelButton.text = flipboardActivity.getString(R.string.cancel_add_topic)
                    dialog.setContentView(addTopicsView)
                    dialog.show()
                }
                .doOnError {
                    CustomToast(flipboardActivity).showError(flipboardActivity.getString(R.string.generic_error))
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Only under the experiment: done is enabled exactly when topicChanges reports something to
     * add or remove, and dimmed to 60% alpha otherwise.
     */
    private fun updateDoneButtonState() {
        if (ForYouExperiment.isEnabled()) {
            val (topicsToAdd, topicsToRemove) = topicChanges()
            val hasChanges = !(topicsToAdd.isEmpty() && topicsToRemove.isEmpty())
            doneButton.isEnabled = hasChanges
            if (hasChanges) {
                doneButton.alpha = 1.0f
            } else {
                doneButton.alpha = 0.6f
            }
        }
    }

    /**
     * Collects the user's followed topic feeds, plus magazines under the experiment, on a
     * background dispatcher, all marked selected, then applies them on the main thread as the new
     * initial set. A first load takes them as the selection and asks updateFeeds to fetch missing
     * authors and images. A refresh keeps the user's pending choices.
     */
    private fun updateFollowedItemsInForYou(isRefresh: Boolean) {
        flipboardActivity.lifecycleScope.launch(Dispatchers.Default) {
            val followedTopics = AppManager.instance.user.sections.filter { it.isTopicFeed }.map {
                val topicInfo = TopicInfo(it.tocSection)
                topicInfo.isSelected = true
                topicInfo
            }
            val followedMagazineSections = if (ForYouExperiment.isEnabled()) {
                AppManager.instance.user.sections.filter { it.isMagazine() }
            } else {
                emptyList()
            }
            val followedMagazines = followedMagazineSections.map {
                val topicInfo = TopicInfo(it.tocSection)
                topicInfo.isSelected = true
                topicInfo.author = it.authorDisplayName
                topicInfo
            }
            val followedItems = followedTopics + followedMagazines
            launch(Dispatchers.Main) {
                val previouslySelected = selectedTopics
                subsections = followedItems
                initialTopics = followedItems.toSet()
                selectedTopics = if (isRefresh) {
                    // On refresh a followed item stays selected only if it was selected before,
                    // matched by remote id; picks outside the followed list are kept. E.g.
                    // followed {A,B} and previous {A,C} leave B unselected and a selection of
                    // {A,C}.
                    followedItems.forEach { item -> item.isSelected = previouslySelected.any { it.remoteid == item.remoteid } }
                    followedItems.filter { it.isSelected }.toSet() + previouslySelected.filter { selected -> followedItems.none { it.remoteid == selected.remoteid } }
                } else {
                    initialTopics
                }
                topicPicker.setTopicsAndMagazines(followedTopics, followedMagazines)
                // Unselected followed items are also removed from the picker's own selected map,
                // so the next toggle does not bring them back.
                if (isRefresh) followedItems.filterNot { it.isSelected }.forEach { topicPicker.topicPickerList?.selectedTopicsMap?.remove(it.remoteid) }
                updateDoneButtonState()
                // Only the first load fetches feeds; since the fetch ends with a refresh, this
                // check keeps the two from calling each other endlessly.
                if (!isRefresh) {
                    updateFeeds(followedMagazineSections)
                }
            }
        }
    }

    // Loads the feeds of up to six sections that still lack an author or image, preferring visible ones
    private fun updateFeeds(sections: List<Section>) {
        // findFirstVisibleItemPosition returns -1 when nothing is laid out, which skips the
        // visible-rows pass.
        val layoutManager = topicPicker.layoutManager as LinearLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        var sectionsToUpdate: List<Section> = emptyList()
        if (firstVisiblePosition > -1) {
            // Takes topic rows in the visible range that lack an author or a tile image, up to
            // six, and matches them to the given sections by remote id.
            val visibleItemsMissingInfo = topicPicker.topicPickerList?.visibleRows
                    ?.subList(firstVisiblePosition, layoutManager.findLastVisibleItemPosition() + 1)
                    ?.filterIsInstance<TopicPickerModel.TopicItemRow>()
                    ?.filter { !(it.topicInfo.author != null && it.topicInfo.tileImage != null) }
                    ?.take(6)
                    ?: emptyList()
            sectionsToUpdate = sections.filter { section ->
                visibleItemsMissingInfo.find { it.topicInfo.remoteid == section.remoteId } != null
            }
        }
        // If no visible row needs data, falls back to the first six sections missing an author or
        // image that have not been requested before.
        if (sectionsToUpdate.isEmpty()) {
            sectionsToUpdate = sections.filter {
                !(it.authorDisplayName != null && it.tocSection.image != null || addedSectionIds.contains(it.remoteId))
            }.take(6)
        }
        if (sectionsToUpdate.isNotEmpty()) {
            // Requested ids are remembered so the fallback never asks for the same section twice
            // during this sheet.
            addedSectionIds.addAll(sectionsToUpdate.map { it.remoteId })
            // The subject is FeedUpdater's observer; its completion, delayed by two seconds,
            // triggers a refresh of the followed items so fetched authors and images reach the
            // tiles.
            val updateFeedSubject = PublishSubject.create<List<Section>>().toSerialized()
            updateFeedSubject
                    .bindToActivity(flipboardActivity)
                    .delay(2L, TimeUnit.SECONDS)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnSubscribe { subscription = it }
                    .doOnComplete { updateFollowedItemsInForYou(true) }
                    .doOnError { error -> error.printStackTrace() }
                    .subscribe(ObserverAdapter())
            FeedUpdater.updateFeeds(sectionsToUpdate, false, false, 0, updateObserver = updateFeedSubject)
        }
    }

    /**
     * Shows loading and disables done, then runs one of two save paths. Either path feeds a step
     * that triggers a user-state sync and waits for its outcome. The outcome picks a success or
     * failure toast, completion dismisses the sheet, errors show a generic error, and the button
     * is always restored.
     */
    private fun saveChanges(topicsToRemove: Set<TopicInfo>, topicsToAdd: Set<TopicInfo>, version: Int, parentBottomSheet: BottomSheetLayout) {
        doneButton.showLoading(null)
        doneButton.isEnabled = false
        when {
            section.isCoverStories() -> {
                // Selected for removal and favorited topic feeds are removed from favorites before
                // the follow changes run.
                val topicsToRemoveFromFavorites = topicsToRemove.filter {
                    FavoritesHelper.isFavorite(it.remoteid)
                }.map {
                    AppManager.instance.user.getSectionById(it.remoteid)
                }.filter { it.isTopicFeed }
                // Unfollows run before follows, and nothing runs until the chain is subscribed on
                // the IO scheduler.
                val followObservable = Observable.fromCallable {
                    for (topicToRemove in topicsToRemove) {
                        val sectionToRemove = AppManager.instance.user.getSectionById(topicToRemove.remoteid)
                        AppManager.instance.user.unfollowSection(sectionToRemove, true, "personalize_sheet", null, null, section.remoteId)
                    }
                    topicsToAdd.forEachIndexed { index, topicToAdd ->
                        val sectionToAdd = AppManager.instance.user.getOrCreateSection(
                                topicToAdd.remoteid,
                                topicToAdd.feedType,
                                topicToAdd.title,
                                topicToAdd.service,
                                null,
                                false
                        )
                        // Copies the tile image and author from the picker's item so the new
                        // section shows them before its feed loads.
                        sectionToAdd.tocSection.image = topicToAdd.tileImage
                        sectionToAdd.meta.authorDisplayName = topicToAdd.author
                        // The third argument is true only for the last topic added, e.g. index 2
                        // of three.
                        AppManager.instance.user.addSectionWithSync(sectionToAdd, true, index == topicsToAdd.size - 1, "personalize_sheet", null, section.remoteId, false)
                    }
                }
                (if (topicsToRemoveFromFavorites.isNotEmpty()) {
                    // When favorites must go, their removal completes before the follow changes
                    // start; otherwise the follow changes run alone.
                    FavoritesHelper.removeFavorites(topicsToRemoveFromFavorites, "personalize_sheet").flatMap { followObservable }
                } else {
                    followObservable
                }).subscribeOnIo()
            }
            else -> {
                (when {
                    boardId != null -> {
                        // Empty add or remove sets are sent as null rather than empty lists.
                        val topicIdsToAdd = if (topicsToAdd.isNotEmpty()) topicsToAdd.map { it.remoteid } else null
                        val topicIdsToRemove = if (topicsToRemove.isNotEmpty()) topicsToRemove.map { it.remoteid } else null
                        AppManager.instance.flapClient.api.updateBoardSections(boardId, topicIdsToAdd, topicIdsToRemove, version)
                    }
                    else -> {
                        // The root topic is appended after the added topics, e.g. [a, b, root].
                        val topicIds = topicsToAdd.map { it.remoteid } + rootTopicRemoteId
                        AppManager.instance.flapClient.api.createBoardFromTopic(section.displayTitle, rootTopicRemoteId, topicIds)
                    }
                }).subscribeOnIo()
                        .observeOnMainThread()
                        .doOnNext { response ->
                            val board = response.results.firstOrNull()
                            // A returned board marks the sheet as saved; if no board existed
                            // before, a creation message is posted on the user event bus and a
                            // magazine event is logged.
                            if (board != null) {
                                boardLoaded = true
                                subsections = board.subsections
                                if (boardId == null) {
                                    newBoardCreated = true
                                    User.eventBus.post(BoardCreatedMessage(AppManager.instance.user, board.remoteid))
                                    MagazineActions.logMagazineEvent("topical_board", 1, navFrom, board)
                                }
                                logEditEvent()
                            }
                        }
            }
        }.flatMap { _: Any ->
            // Wait for the user state sync to finish so the result can be reported
            val user = AppManager.instance.user
            // When the user has state, a sync is started and the first status other than
            // SYNC_STARTED is taken; none within five seconds counts as SYNC_FAILED. Without state
            // no sync is needed.
            val syncResult = if (user.userState != null) {
                user.syncUserState()
                user.syncStatusObservable.events()
                        .filter { it != User.SyncState.SYNC_STARTED }
                        .subscribeOnIo()
                        .observeOnMainThread()
                        .firstElement()
                        .timeout(5L, TimeUnit.SECONDS, Maybe.just(User.SyncState.SYNC_FAILED))
            } else {
                Maybe.just(User.SyncState.SYNC_NOT_REQUIRED)
            }
            syncResult.toObservable()
        }
                .observeOnMainThread()
                .doOnNext { message ->
                    if (message != User.SyncState.SYNC_SUCCEEDED && message != User.SyncState.SYNC_NOT_REQUIRED) {
                        // Any outcome other than success or not required, including the timeout's
                        // SYNC_FAILED, gives the sync-failed alert.
                        CustomToast.postAlert(flipboardActivity, flipboardActivity.getString(R.string.sync_failed))
                    } else {
                        CustomToast.postMessage(flipboardActivity, flipboardActivity.getString(R.string.changes_saved))
                        // Only a successful or unneeded sync refreshes the section's feed.
                        FeedUpdater.updateFeed(section, true, false)
                    }
                }
                .doOnComplete {
                    // Dismissal happens only on completion; an error leaves the sheet open for
                    // another try.
                    parentBottomSheet.dismissSheet()
                }
                .doOnError {
                    CustomToast(flipboardActivity).showError(flipboardActivity.getString(R.string.generic_error))
                }
                .doFinally {
                    // Runs after success or failure, so done is usable again if the sheet stays
                    // open.
                    doneButton.hideLoading()
                    doneButton.isEnabled = true
                }
                .subscribe(ObserverAdapter())
    }

    /**
     * Search mode swaps the search icon for the back button and hides the tabs; the tabs return
     * only outside search for For You cover stories. Entering registers the back listener and
     * shows the keyboard; leaving unregisters the listener.
     */
    private fun setSearchMode(isSearchMode: Boolean) {
        navBackButton.visibility = if (isSearchMode) View.VISIBLE else View.GONE
        searchIcon.visibility = if (isSearchMode) View.GONE else View.VISIBLE
        followingTabLayout.visibility = if (isSearchMode || !section.isCoverStories() || !ForYouExperiment.isEnabled()) View.GONE else View.VISIBLE
        if (isSearchMode) {
            flipboardActivity.addOnBackPressedListener(onBackPressedListener)
            searchBar.requestFocus()
            AndroidUtil.showSoftKeyboard(searchBar.context, searchBar, 0)
        } else {
            flipboardActivity.removeOnBackPressedListener(onBackPressedListener)
        }
    }

    // First: topics to add, second: topics to remove
    private fun topicChanges(): Pair<Set<TopicInfo>, Set<TopicInfo>> {
        // Plain set differences: e.g. initial {A,B} and selected {B,C} give add {C} and remove
        // {A}.
        val topicsToAdd = selectedTopics subtract initialTopics
        val topicsToRemove = initialTopics subtract selectedTopics
        return Pair(topicsToAdd, topicsToRemove)
    }

    companion object {
        /**
         * Closes any open sheet first, builds the presenter and shows its view peeked at two
         * thirds of the sheet layout's height, e.g. 1200 px of 1800.
         */
        fun show(
            activity: BaseActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            positiveButtonStringResId: Int = R.string.save,
            negativeButtonStringResId: Int = R.string.cancel_add_topic,
            onSheetDismissedCallback: (Boolean) -> Unit = {}
        ) {
            activity.bottomSheetLayout.dismissSheet()
            val presenter = BoardCustomizePresenter(section, activity, activity.bottomSheetLayout, navMethod, navFrom,
                    positiveButtonStringResId, negativeButtonStringResId, onSheetDismissedCallback)
            val buttonsContainer = presenter.buttonsContainer
            val bottomSheetLayout = activity.bottomSheetLayout
            bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2.0f / 3.0f)
            activity.bottomSheetLayout.showWithSheetView(presenter.contentView, object : BaseViewTransformer() {
                // Keeps the buttons at the visible bottom edge of a partly shown sheet
                override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout?, view: View?) {
                    // E.g. peeked at 1200 of a maximum 1800 the container moves up 600 px; fully
                    // open the offset is 0.
                    buttonsContainer.translationY = translation - maxTranslation
                }
            })
            // Records the edit tap with the section's current subsections once the sheet is shown.
            SectionNavigation.submitEditTap(section, navFrom, section.tocSection.subsections)
        }
    }
}
