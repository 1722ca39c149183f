/*
 * Builds and drives a board-picking panel: a search field above a list of recommended, editorial
 * and custom boards, whose look is animated by a scroll progress value supplied from outside.
 * Loading fetches recommended boards, then favorites, drops boards whose title the user already
 * follows, and hands the list to BoardsRecyclerView. Typing replaces that list with debounced
 * search results, and clearing the text restores it. currentBoards holds the last default list,
 * and setBoards compares against it by identity to know whether search results are showing; the
 * back-press handler uses that to clear the search. Favorites updates, recommended-board changes
 * and user-state events rebuild the list.
 */
package flipboard.gui.board

import android.content.Context
import com.jakewharton.rxbinding4.widget.textChanges
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSearchEditText
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.board.BoardsRecyclerView.CustomBoardInfo
import flipboard.gui.board.BoardsRecyclerView.HeaderInfo
import flipboard.gui.bindColor as color
import flipboard.gui.lazyString as localizedString
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.User2 as BoardsService
import flipboard.service.FlipboardManager
import flipboard.service.RecommendedBoardsChanged
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FLTextUtil
import java.util.concurrent.TimeUnit
import rx.ObserverAdapter
import res.R
import app.android.util.BottomSheetUtil
import app.android.util.observeOnMainThread
import app.android.util.getColorCompat
import app.android.util.lerp
import io.reactivex.rxjava3.core.Observable

class BoardCreatorView(
    private val activity: FlipboardActivity,
    private val onBoardSelected: ((TopicInfo) -> Unit)?
) {
    /**
     * Scroll-progress cut points used by setScrollProgress: the mask fades out over 0 to 0.2, the
     * bottom line fades in over 0.75 to 1, and the search icon slides in over 0.9 to 1.
     */
    private val maskThreshold = 0.2f
    private val iconThreshold = 0.9f
    private val bottomLineThreshold = 0.75f

    /**
     * Inflated without a parent, so the caller must add it to a hierarchy; attaching and detaching
     * this view drives the back-press and event-bus subscriptions set up in init.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val maskView: View = contentView.findViewById(R.id.board_creator_mask)!!
    private val searchIcon: FLChameleonImageView = contentView.findViewById(R.id.board_creator_search_icon)!!
    private val searchInput: FLSearchEditText = contentView.findViewById(R.id.board_creator_input)!!
    private val bottomLine: View = contentView.findViewById(R.id.board_creator_bottom_line)!!
    private val boardsList: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards_list)!!
    private val loadingIndicator: View = contentView.findViewById(R.id.board_creator_loading_indicator)!!
    private val loadingFailedViewStub: ViewStub = contentView.findViewById(R.id.board_creator_loading_failed_viewstub)!!
    /**
     * Created from the view stub on the first load failure and reused afterwards, since a ViewStub
     * can be inflated only once.
     */
    private var loadingFailedViewHolder: LoadingFailedViewHolder? = null
    private var recommendedBoards: RecommendedBoards? = null
    /**
     * Decides whether a tap on the search icon clears the field or opens the keyboard.
     */
    private var hasText = false
    /**
     * Previous progress passed to setScrollProgress, read there before it is overwritten.
     */
    private var scrollProgress = 0f

    private val recommendedHeader: String by contentView.localizedString(R.string.recommended_topics_title)
    private val editorialHeader: String by contentView.localizedString(R.string.editorial_topics_header)
    private val topicsHeader: String by contentView.localizedString(R.string.topics_header)
    private val loggedInCustomTitle: String by contentView.localizedString(R.string.custom_board_title_logged_in)
    private val loggedOutCustomTitle: String by contentView.localizedString(R.string.signed_out_custom_board_title)
    private val hintColor: Int by contentView.color(R.color.white_20)
    private val textColor: Int = activity.getColorCompat(R.color.black)

    /**
     * Default list built by updateBoards; setBoards checks identity against this exact instance,
     * so it must be passed back unchanged to count as the full list.
     */
    private var currentBoards: List<TopicInfo> = emptyList()
    /**
     * Single placeholder row shown whenever setBoards receives an empty list.
     */
    private val noResultsBoards: List<CustomBoardInfo> by lazy { listOf(CustomBoardInfo(activity.getString(R.string.no_results), R.attr.settings_link)) }
    private var showingAllBoards = true
    /**
     * Read once at construction; it gates the search field, the search icon and the recommended
     * section for the life of this instance.
     */
    private val loggedOut = !FlipboardManager.instance.user.isLoggedIn()

    /**
     * Set once in init after the hint is shrunk to fit: text shrunk from 40px to 30px gives scale
     * 0.75, and with 16px icon padding a translation of 4px.
     */
    private val inputScale: Float
    private val inputTranslation: Float

    init {
        // Starts the recommended-boards fetch; the list is filled when it emits.
        loadBoards()

        boardsList.onBoardClick = this::onBoardClicked

        // Hides the keyboard only on the move from idle into dragging or settling, not on every
        // state change during one scroll.
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var previousState = RecyclerView.SCROLL_STATE_IDLE
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (previousState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    BottomSheetUtil.hideSoftInputKeyboard(activity)
                }
                previousState = newState
            }
        })

        searchInput.isEnabled = !loggedOut
        searchInput.setHintTextColor(if (loggedOut) activity.getColorCompat(R.color.white_20) else activity.getColorCompat(R.color.white_80))
        // First launch is checked before logged-out, so a new logged-out user sees the new-user
        // hint.
        val hintRes = when {
            FlipboardManager.instance.isFirstLaunch() -> R.string.search_boards_hint_new_user
            loggedOut -> R.string.search_boards_hint_logged_out
            else -> R.string.search_boards_hint
        }
        val hintText = activity.getString(hintRes).uppercase()
        searchInput.hint = hintText
        // Matches the upper-cased hint; buildSearchResults compares titles ignoring case, so
        // capitalised queries still match.
        searchInput.filters = arrayOf(InputFilter.AllCaps())
        // Waits 250 ms after the last keystroke, then switchMap drops any search still running
        // when a newer query arrives, so only the latest results reach showSearchResults.
        searchInput.textChanges()
                .debounce(250L, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .switchMap { searchQuery(it) }
                .subscribe(ObserverAdapter())
        // Swaps the icon between search and clear as the field empties or fills, keeping hasText
        // in step for onSearchIconClick.
        searchInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                if (editable == null || editable.isEmpty()) {
                    hasText = false
                    searchIcon.setImageResource(R.drawable.vector_ic_compose_search)
                    searchIcon.setDefaultColor(hintColor)
                } else {
                    hasText = true
                    searchIcon.setImageResource(R.drawable.vector_ic_close_filled)
                    searchIcon.setDefaultColor(textColor)
                }
            }
        })

        val resources = activity.resources
        val iconPadding = resources.getDimensionPixelSize(R.dimen.board_creator_icon_padding)
        // Width left for the hint: screen width minus the padding and, when the icon is shown, its
        // size.
        var maxInputWidth = BottomSheetUtil.getScreenWidth() - iconPadding

        if (loggedOut) {
            searchIcon.visibility = View.GONE
        } else {
            searchIcon.setOnClickListener { onSearchIconClick(it) }
            maxInputWidth -= resources.getDimensionPixelSize(R.dimen.board_creator_icon_size)
        }

        val initialTextSize = searchInput.textSize
        // Shrinks the font until the hint fits that width, but not below the minimum size; the
        // ratio of the new size to the original becomes inputScale.
        FLTextUtil.shrinkTextToFit(searchInput, searchInput.hint.toString(), maxInputWidth, resources.getDimensionPixelSize(R.dimen.board_creator_min_font_size), BottomSheetUtil.displayMetrics.density)
        val currentTextSize = searchInput.textSize
        inputScale = currentTextSize / initialTextSize
        // The part of the padding given up by scaling: padding × (1 − scale).
        inputTranslation = iconPadding * (1 - inputScale)
        // Applies the collapsed state so the mask, field, line and icon start out consistent.
        setScrollProgress(0f)

        // Rebuilds the list whenever FavoritesManager reports a Loaded event.
        FavoritesManager.updates.events()
                .bindTo(contentView)
                .observeOnMainThread()
                .doOnNext(this::onSectionsChanged)
                .subscribe(ObserverAdapter())

        // While search results show, back clears the query and consumes the press; the cleared
        // text then flows through searchQuery, which restores the default list. Otherwise it
        // returns false so the activity handles back.
        val onBackPressed = FlipboardActivity.OnBackPressedListener {
            if (!showingAllBoards) {
                searchInput.setText(null)
                true
            } else false
        }

        // The back listener is registered only while attached, and the event-bus subscriptions are
        // created again on each attach.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.addOnBackPressedListener(onBackPressed)
                // Both recommended-board changes and user-state changes reload the full list.
                BoardsService.eventBus.events()
                        .filter { it is RecommendedBoardsChanged }
                        .map { it as RecommendedBoardsChanged }
                        .bindTo(contentView)
                        .observeOnMainThread()
                        .doOnNext { loadBoards() }
                        .subscribe()
                FlipboardManager.instance.userStateBus.events()
                        .bindTo(contentView)
                        .observeOnMainThread()
                        .doOnNext { loadBoards() }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.removeOnBackPressedListener(onBackPressed)
            }

        })
    }

    fun getInputScale() = inputScale

    fun getInputTranslation() = inputTranslation

    fun trackEnter() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine).submit()
    }

    /**
     * Maps progress to each element's state. At 0.1 the mask alpha is (0.2 − 0.1) / 0.2 = 0.5 and
     * the field and line are hidden. At 0.95 the mask is hidden, the line alpha is (0.95 − 0.75) /
     * 0.25 = 0.8 and the icon factor is (0.95 − 0.9) / 0.1 = 0.5.
     */
    fun setScrollProgress(progress: Float) {
        if (progress <= maskThreshold) {
            maskView.alpha = (maskThreshold - progress) / maskThreshold
            maskView.visibility = View.VISIBLE
        } else {
            maskView.visibility = View.INVISIBLE
        }

        // Treats 0.999 and above as fully open; only then is the field shown.
        if (progress >= 0.999f) {
            searchInput.visibility = View.VISIBLE
        } else {
            searchInput.visibility = View.INVISIBLE
            // scrollProgress still holds the previous value here, which is why the assignment
            // comes after this block.
            if (scrollProgress < 0.999f) {
                BottomSheetUtil.hideSoftInputKeyboard(activity)
            }
        }

        scrollProgress = progress

        if (progress >= bottomLineThreshold) {
            bottomLine.alpha = (progress - bottomLineThreshold) / (1f - bottomLineThreshold)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }

        // Logged-out instances hide the icon with GONE; returning early keeps the animation below
        // from making it visible.
        if (searchIcon.visibility == View.GONE) {
            return
        }
        if (progress >= iconThreshold) {
            val factor = (progress - iconThreshold) / (1 - iconThreshold)
            // Slides the icon horizontally by its measured width as factor rises, with alpha
            // following factor.
            searchIcon.translationX = factor.lerp(searchIcon.measuredWidth.toFloat(), 0f)
            searchIcon.alpha = factor
            searchIcon.visibility = View.VISIBLE
        } else {
            searchIcon.visibility = View.INVISIBLE
        }


    }

    /**
     * Only the currentBoards instance counts as the full list; any other list, even with equal
     * contents, marks search results as showing. An empty list is swapped for the no-results
     * placeholder, and the view returns to the top.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        showingAllBoards = boardsList === currentBoards
        this.boardsList.setBoards(boardsList.takeIf { it.isNotEmpty() } ?: noResultsBoards)
        this.boardsList.scrollToPosition(0)
    }

    private fun onBoardClicked(board: TopicInfo) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // For logged-in users the custom-board row, including the no-results placeholder, focuses
        // the search field; any other tap, or any tap while logged out, closes the keyboard and
        // reports the board.
        if (board is CustomBoardInfo && FlipboardManager.instance.user.isLoggedIn()) {
            searchInput.requestFocus()
            inputMethodManager.showSoftInput(searchInput, 0)
        } else {
            inputMethodManager.hideSoftInputFromWindow(contentView.windowToken, 0)
            onBoardSelected?.invoke(board)
        }
    }

    private fun loadBoards() {
        loadingIndicator.visibility = View.VISIBLE
        loadingFailedViewHolder?.hide()
        // Written by the inner doOnNext before map passes the boards on, so the outer doOnNext
        // reads the fetched value.
        var favorites: List<Section> = emptyList()
        FlipboardManager.instance.user.getRecommendedBoards()
                .flatMap { boards ->
                    FavoritesManager.fetchFavorites()
                            .doOnNext { favorites = it.userFavorites }
                            .map { boards }
                }
                .observeOnMainThread()
                .doOnNext { boards ->
                    recommendedBoards = boards
                    // Joins favorites with the user's sections so boards matching either title are
                    // left out.
                    updateBoards(favorites + FlipboardManager.instance.user.sections)
                }
                .doOnComplete {
                    // Runs only on success; errors go to showLoadFailure instead.
                    loadingIndicator.visibility = View.GONE
                    loadingFailedViewHolder?.hide()
                }
                .doOnError { error -> showLoadFailure(error) }
                .subscribe(ObserverAdapter())
    }

    /**
     * Error fallback for searchQuery: a failed search emits nothing, so the list on screen stays
     * as it is.
     */
    private fun emptyOnError(e: Throwable): Observable<ArrayList<TopicInfo>> = Observable.empty()

    private fun showLoadFailure(e: Throwable) {
        loadingIndicator.visibility = View.GONE
        if (loadingFailedViewHolder == null) {
            // The retry action calls loadBoards, which hides this holder again when it starts.
            loadingFailedViewHolder = LoadingFailedViewHolder(loadingFailedViewStub.inflate()) { loadBoards() }
        }
        loadingFailedViewHolder?.show()
    }

    private fun onSearchIconClick(view: View) {
        if (hasText) {
            searchInput.setText(null)
        } else {
            searchInput.requestFocus()
            BottomSheetUtil.showSoftKeyboard(activity, searchInput, 1)
        }
    }

    /**
     * Only Loaded events carry favorites; other events are ignored. Unlike loadBoards, the user's
     * sections are not joined in here.
     */
    private fun onSectionsChanged(event: FavoritesManager.FavoritesEvent) {
        if (event is FavoritesManager.FavoritesEvent.Loaded) {
            updateBoards(event.favoritesAndOptOuts.userFavorites)
        }
    }

    /**
     * Blank or whitespace-only queries restore the default list at once and emit nothing; other
     * queries search sections, then filter the results against favorites.
     */
    private fun searchQuery(query: CharSequence): Observable<ArrayList<TopicInfo>> =
            query.toString().trim().run {
                if (isNotEmpty()) {
                    FlipboardManager.instance.flapClient.searchSections(this)
                            .flatMap { searchSectionsAndBoards(this, it) }
                            .onErrorResumeNext { error -> emptyOnError(error) }
                } else {
                    setBoards(currentBoards)
                    Observable.empty()
                }
            }

    private fun searchSectionsAndBoards(query: String, list: List<SearchResultCategory>): Observable<ArrayList<TopicInfo>> =
            FavoritesManager.fetchFavorites()
                    .map { buildSearchResults(list, query, it) }
                    .observeOnMainThread()
                    .doOnNext { showSearchResults(it) }

    private fun buildSearchResults(list: List<SearchResultCategory>, query: String, favorites: FavoritesAndOptOuts) =
            ArrayList<TopicInfo>().also { boards ->
                val favoriteTitles = (favorites.userFavorites + FlipboardManager.instance.user.sections).mapNotNull { it.displayTitle }
                // The header is added once, before the first result whose title doesn't contain the query
                var headerAdded = false
                // Only the first category is used, keeping topic items the user doesn't already
                // follow. For query "TECH" with items Technology, Gadgets, Science the list
                // becomes Technology, header, Gadgets, Science, and every item after the header is
                // built with headerAdded true.
                list.firstOrNull()
                        ?.searchResultItems
                        ?.filterNot { favoriteTitles.contains(it.title) || it.feedType != SearchResultItem.FEED_TYPE_TOPIC }
                        ?.forEach { item ->
                            if (!headerAdded && item.title?.contains(query, true) == false) {
                                boards += HeaderInfo(topicsHeader, true)
                                headerAdded = true
                            }

                            boards += BoardsRecyclerView.SearchResultTopicInfo(headerAdded).apply {
                                feedType = "topic"
                                // If remoteid isn't a String the cast throws, and the search
                                // stream falls back to emptyOnError.
                                remoteid = item.remoteid as String
                                title = item.title
                                customizationType = item.customizationType
                            }
                        }
            }

    /**
     * Builds the default list: recommended boards under their header only when logged in, then
     * editorial boards, headed only if something comes before them, then the custom-board row
     * last. If every recommended board is already followed, editorial boards show with no header.
     */
    private fun updateBoards(favoriteSections: List<Section>) {
        val favoriteTitles = ArrayList<String>()
        favoriteSections.forEach {
            it.displayTitle?.let { displayTitle ->
                favoriteTitles.add(displayTitle)
            }
        }

        val boards = ArrayList<TopicInfo>()
        if (!loggedOut) {
            recommendedBoards?.recommendedResults?.filterNot { favoriteTitles.contains(it.title) }?.let {
                if (it.isNotEmpty()) {
                    boards += HeaderInfo(recommendedHeader)
                    boards += it
                }
            }
        }

        recommendedBoards?.editorialResults?.filterNot { favoriteTitles.contains(it.title) }?.let {
            if (it.isNotEmpty()) {
                if (boards.isNotEmpty()) {
                    boards += HeaderInfo(editorialHeader)
                }
                boards += it
            }
        }

        boards += CustomBoardInfo(if (FlipboardManager.instance.user.isLoggedIn()) loggedInCustomTitle else loggedOutCustomTitle)
        currentBoards = boards
        // Clearing the field discards any search; the debounced empty query later applies this
        // same list again through searchQuery.
        searchInput.setText(null)
        setBoards(currentBoards)
    }

    private fun showSearchResults(boards: ArrayList<TopicInfo>) {
        setBoards(boards)
    }
}
