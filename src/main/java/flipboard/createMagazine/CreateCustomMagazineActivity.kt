/*
 * Runs a bottom-sheet screen where the user names and describes a new board, magazine or group
 * magazine, then creates it through the flap client and hands its id back to the launching
 * activity as a result. The launch extras pick the starting mode. The mode setter flips the
 * ViewFlipper page, swaps back-press handlers and updates the privacy and mode labels. For boards,
 * the create button first opens a sources page, whose presenter reports picked sources and can
 * push a section-search page on top; a second press creates the board from those source names.
 * Creation runs on IO, optionally adds the result to favorites, and then on the main thread either
 * shows an error dialog or sets RESULT_OK and finishes with a slide-down animation.
 */
package flipboard.createMagazine

import android.animation.Animator
import com.jakewharton.rxbinding4.widget.textChanges
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.SwitchCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder

import flipboard.gui.dialog.AlertDialogFragment

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindView
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.UsageTracker
import flipboard.io.FavoritesManager
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionCreationException
import flipboard.service.SectionTitleTask
import flipboard.service.User2 as UserSession2

import app.ads2.ShareUtils
import app.ads2.setTitleFromRes

import resources.R

import events.EditionChangedEvent

import app.search.items.SearchView2

import sources.SourcesPresenter

import app.android.util.BottomSheetUtil
import app.android.util.getColorCompat
import app.android.util.nullIfBlank
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo

class CreateCustomMagazineActivity : FlipboardActivity() {

    companion object {

        /**
         * Packs the arguments into the extras that onCreate reads back, then launches for a
         * result. Because prefillVisibility defaults to publicMagazine, the visibility extra is
         * written unless the caller passes null, and only then does onCreate fall back to checking
         * the privacy toggle for group magazines.
         */
        fun start(
            activity: Activity,
            magType: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine
        ) {
            Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra("magazine_type", magType.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", title)
                putExtra("extra_section_id", sectionId)
                if (prefillTitle != null) {
                    putExtra("extra_prefill_title", prefillTitle)
                }
                if (prefillVisibility != null) {
                    putExtra("extra_prefill_magazine_visibility", prefillVisibility.key)
                }
            }.also {
                activity.startActivityForResult(it, requestCode)
                // Turning off the window transition leaves the sheet's own slide-up in onCreate as
                // the only entrance animation.
                activity.overridePendingTransition(0, 0)
            }
        }

        /** Closes the section search opened over [activity]'s sources page */
        fun dismissPresenterFrom(activity: CreateCustomMagazineActivity) = activity.dismissPresenter()
    }

    /**
     * pageIndex is the ViewFlipper child to show, LastMode is the mode to return to, and the
     * listener is registered while the mode is active. The three top-level modes all use page 0
     * with no listener, so back in them reaches onExitRequested; SourcesMode (page 1) and
     * PresenterMode (page 2) stack on the mode they were opened from.
     */
    sealed class Mode(
        val pageIndex: Int,
        val LastMode: Mode?,
        val OnBackPressedListener: FlipboardActivity.OnBackPressedListener?
    ) {
        class DefaultMode : Mode(0, null, null)

        class MagazineMode : Mode(0, null, null)

        class GroupMagazineMode : Mode(0, null, null)

        class SourcesMode(lastMode: Mode, backPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(1, lastMode, backPressedListener)

        class PresenterMode(lastMode: Mode, backPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(2, lastMode, backPressedListener)
    }

    /**
     * key is the int carried in the "magazine_type" extra; Board and any unknown value both start
     * in DefaultMode.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2)
    }

    private var addToHome = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null

    // Switching the mode shows its page and swaps the back-press handler of the previous mode for its own.
    var mode: Mode = Mode.DefaultMode()
        set(value) {
            // The old handler is removed only when moving to the same or a lower page, i.e. going
            // back: Presenter (2) to Sources (1) drops the presenter handler, and Sources (1) to
            // Default (0) drops the sources handler, while going forward keeps earlier handlers
            // registered.
            if (field.pageIndex >= value.pageIndex) {
                field.OnBackPressedListener?.let {
                    removeOnBackPressedListener(it)
                }
            }

            val modeDefault = value is Mode.DefaultMode
            if (modeDefault)
            {
                privacyTextView.setText(R.string.privacyDefault)
            }
            else
            {
                privacyTextView.setText(R.string.privacyOther)
            }

            field = value

            viewFlipper.displayedChild = value.pageIndex
            value.OnBackPressedListener?.let {
                addOnBackPressedListener(it)
            }
            when (value)
            {
                is Mode.DefaultMode -> privacyToggle.visibility = View.INVISIBLE
                else -> privacyToggle.visibility = View.VISIBLE
            }

            modeTextView.apply {
                // Default gives modeDefault, group gives modeGroup, and every other mode,
                // including Sources and Presenter, gives modeMagazine.
                setText(if (modeDefault) R.string.modeDefault else if (value is Mode.GroupMagazineMode) R.string.modeGroup else R.string.modeMagazine)
            }
        }
    /**
     * Names of the sources picked on the sources page, refreshed by the presenter callback; a
     * non-empty list is what lets the board be created.
     */
    private var sourceNames: List<String> = emptyList()
    private val contentSheetView: View by bindView(R.id.contentSheet)
    private val spaceView: View by bindView(R.id.space)
    val titleView: FLEditText by bindView(R.id.title)
    private val descriptionView: FLEditText by bindView(R.id.description)
    private val createButton: IconButton by bindView(R.id.createButton)
    private val privacyTextView: TextView by bindView(R.id.privacyText)
    private val privacyToggle: SwitchCompat by bindView(R.id.privacyToggle)
    private val modeTextView: TextView by bindView(R.id.modeText)
    private val viewFlipper: ViewFlipper by bindView(R.id.viewFlipper)

    /**
     * Only recolors the label; it does not change isEnabled, so clicks are still gated by the
     * checks in the click handler.
     */
    private fun setCreateEnabled(enabled: Boolean) {
        createButton.setTextColor(getColorCompat(if (enabled) R.color.textEnabled else R.color.textDisabled))
    }

    private fun showSourcesPresenter() {
        // The first callback receives the current selection, greys the button when it is empty and
        // caches the names; the second asks to open the section-search page.
        val presenter = SourcesPresenter(this, { items ->
            setCreateEnabled(!items.isEmpty())
            sourceNames = items.map { it.sourceName() }
        }) { showPresenterView(it) }
        viewFlipper.apply {
            addView(presenter.view())
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slideIn)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slideOut)
        }

        // Stacks on the current mode (DefaultMode here). Its back handler removes the sources
        // page, restores the create label and returns to DefaultMode, returning true to mark the
        // back press as handled.
        mode = Mode.SourcesMode(mode) {
            viewFlipper.apply {
                inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slideIn)
                outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slideOut)
                removeView(presenter.view())
            }
            createButton.setText(R.string.create)
            setCreateEnabled(true)
            mode = Mode.DefaultMode()
            true
        }
        // The button reads "next" and stays grey until the presenter reports at least one source.
        createButton.setText(R.string.next)
        setCreateEnabled(false)
        BottomSheetUtil.expand(this)
    }

    private fun showDiscardDialog() {
        AlertDialogBuilder(this).setTitleFromRes(R.string.discardTitle).setMessage(R.string.discardMessage)
            .setPositiveButton(R.string.discard) { _, _ ->
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
            }
            .show()
    }

    // Leaves at once only when nothing was entered; otherwise asks before discarding.
    private fun onExitRequested() {
        if (createButton.isEnabled || !descriptionView.text.isNullOrBlank()) {
            showDiscardDialog()
        }
        else {
            finish()
        }
    }

    /**
     * Holds the search page so dismissPresenter can remove exactly that view; it is null while no
     * search page is open.
     */
    private var presenterView: View? = null

    private fun showPresenterView(presenter: SourcesPresenter)
    {
        // The selection listener gets both the presenter and this activity, and the companion's
        // dismissPresenterFrom exposes dismissPresenter to code outside the class.
        val view = SearchView2(this@CreateCustomMagazineActivity, null, true, SectionSelectedListener(presenter, this@CreateCustomMagazineActivity)).contentView
        presenterView = view
        viewFlipper.apply {
            addView(view)
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slideIn)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slideOut)
        }

        setCreateEnabled(true)
        // Stacks on the sources mode; back closes the search page through dismissPresenter.
        mode = Mode.PresenterMode(mode) {
            dismissPresenter()
            true
        }
    }

    /**
     * Removes the search page, returns to LastMode (the sources mode it stacked on), which flips
     * back to page 1, and recolors the button from the cached source names.
     */
    private fun dismissPresenter()
    {
        viewFlipper.apply {
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slideIn)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.slideOut)
            presenterView?.let { view ->
                removeView(view)
            }
        }
        presenterView = null
        // With no LastMode (a top-level mode), the mode is left unchanged.
        mode.LastMode?.let { mode = it }
        setCreateEnabled(sourceNames.isNotEmpty())
    }

    private fun createBoard(title: String, description: String, list: List<String>) {
        createButton.showLoading(getString(R.string.creating))

        // A blank description is sent as null; the list holds the picked source names.
        val observable = FlipboardManager.instance.flapClient.getClient().createBoard(
            title,
            if (description.isBlank()) null else description,
            list
        )
            .subscribeOnIo()
            .flatMap { boardResponse ->
                UserSession2.eventBus.post(
                    BoardRequest(
                        FlipboardManager.instance.currentUser,
                        boardResponse.results.first().remoteid
                    )
                )
                // Both branches emit the original board response, so the later steps see the same
                // value whether or not the board was added to favorites. first() throws on an
                // empty results list, and that error reaches doOnError below.
                if (addToHome) {
                    FavoritesManager.addFavorite(
                        Section(
                            boardResponse.results.first()
                        ), "board_creation"
                    ).map { boardResponse }
                } else
                    io.reactivex.rxjava3.core.Observable.just(boardResponse)
            }
            .observeOnMainThread()
        // doAfterTerminate hides the spinner after either success or error, but not on disposal.
        observable
            .doAfterTerminate { createButton.hideLoading() }
            .doOnError {
                MagazineActions.logMagazineEvent("bag_feed", 0, navFrom)
                // A SectionCreationException gets the board-specific message; any other failure
                // gets the generic one.
                val messageId = if (it is SectionCreationException) R.string.boardCreationError else R.string.creationError
                AlertDialogFragment().apply {
                    titleRes = R.string.errorTitle
                    messageRes = messageId
                }.show(this@CreateCustomMagazineActivity, "error_creating_board")
                it.printStackTrace()
            }
            .doOnNext {
                // Reads the same first result that the flatMap used, so the returned id matches
                // the board that was posted and favorited.
                val magazine = it.results[0]
                MagazineActions.logMagazineEvent("bag_feed", 1, navFrom, magazine)
                val data = Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra("add_to_home", addToHome)
                }
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            .subscribe(EditionChangedEvent())
    }

    /**
     * Visibility comes from the toggle at the moment create is pressed. The server's magazine is
     * added to the current user, optionally favorited, and then returned to the caller.
     */
    private fun createMagazine() {
        val magVisibility = if (privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.showLoading(getString(R.string.creating))

        val observable = FlipboardManager.instance.flapClient.getClient().createMagazine(
            titleView.text.toString(),
            descriptionView.text?.nullIfBlank()?.toString(),
            magVisibility.key
        )
            .subscribeOnIo()
            .map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
            .flatMap { magazine ->
                FlipboardManager.instance.currentUser.addMagazine(magazine)

                // The favorite's private flag comes from the visibility the server returned, not
                // from the toggle.
                if (addToHome) {
                    FavoritesManager.addFavorite(
                        Section(
                            magazine.remoteid,
                            "magazine",
                            magazine.title,
                            "flipboard",
                            null,
                            magazine.magazineVisibility == MagazineVisibility.privateMagazine
                        ),
                        "magazine_creation"
                    ).map { magazine }
                } else {
                    io.reactivex.rxjava3.core.Observable.just(magazine)
                }
            }
            .observeOnMainThread()
        // Unlike createBoard, doFinally also hides the spinner if the subscription is disposed.
        observable
            .doFinally { createButton.hideLoading() }
            .doOnError {
                // Logs the failure with 0 where success logs 1.
                MagazineActions.logMagazineVisibility(magVisibility, 0, navFrom, null)
                AlertDialogFragment().apply {
                    titleRes = R.string.errorTitle
                    messageRes = R.string.creationError
                }.show(this@CreateCustomMagazineActivity, "error_creating_magazine")
                it.printStackTrace()
            }
            .doOnNext { magazine ->
                if (mode is Mode.GroupMagazineMode) {
                    val currentUser = FlipboardManager.instance.currentUser
                    // Reuses the user's section with that remote id when one exists; otherwise
                    // builds one, marking it private when the magazine is not visible.
                    val section = (currentUser.findSectionByRemoteId(magazine.remoteid) ?: Section(
                        magazine.remoteid,
                        magazine.feedType,
                        magazine.title,
                        magazine.service,
                        magazine.imageURL,
                        !magazine.isMagazineVisible
                    ))

                    val topicId = rootTopicId
                    // The title task runs only for a non-blank root topic id, and it uses the
                    // "title" launch extra, not the text the user typed.
                    if (topicId != null && !topicId.isBlank()) {
                        UserSession2.eventBus.post(
                            SectionTitleTask(
                                currentUser,
                                section,
                                topicId,
                                title
                            )
                        )
                    }
                }
                // The description length is null when the magazine has no description; the remote
                // id is logged without its auth prefix.
                MagazineActions.logMagazineVisibility(magVisibility, 1, navFrom, magazine.description?.length, ShareUtils.stripAuthPrefix(magazine.remoteid), magazine.title)
                val intent = Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra("add_to_home", addToHome)
                    // Only group magazines add this flag, so callers can tell the two magazine
                    // kinds apart in the result.
                    if (mode is Mode.GroupMagazineMode)
                    {
                        putExtra("magazine_was_group", true)
                    }
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            .subscribe(EditionChangedEvent())
    }

    override fun finish() {

        // On page 0 only the content sheet slides away; on the sources or search pages the whole
        // flipper does. Moving it by its height plus the button height takes it fully off screen.
        val viewToAnimateDown = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper

        viewToAnimateDown
            .animate()
            .translationY((viewToAnimateDown.height + createButton.height).toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The real finish waits for the end of the 300 ms slide, so callers of
                    // finish() return while the activity is still shown. The qualified super
                    // avoids calling this override again.
                    super@CreateCustomMagazineActivity.finish()
                    overridePendingTransition(0, 0)
                }
            })

        // The button slides down by its own height alongside the sheet, with the same timing.
        createButton.animate()
            .translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300)

    }

    /**
     * Only the sources and search modes carry a listener, so in those modes the press goes to the
     * handler the mode setter registered. The top-level modes go to the exit check instead.
     */
    override fun onBackPressed() {
        if (mode.OnBackPressedListener != null) {
            super.onBackPressed()
        } else {
            onExitRequested()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The layout must be set before the mode is assigned below, because the mode setter
        // touches the bound views.
        setContentView(R.layout.create_custom_magazine)

        val prefillTitle: String?
        intent.apply {
            addToHome = getBooleanExtra("add_to_home", false)
            navFrom = getStringExtra("extra_nav_from")
            rootTopicId = getStringExtra("rootTopicId")
            title = getStringExtra("title")
            sectionId = getStringExtra("extra_section_id")
            prefillTitle = getStringExtra("extra_prefill_title")
            // true when the extra equals the private key, false for any other value, and null when
            // the extra is absent.
            val prefillVisibility = getStringExtra("extra_prefill_magazine_visibility")?.let {
                it == MagazineVisibility.privateMagazine.key
            }
            val magType = getIntExtra("magazine_type", MagazineType.Board.key)
            when (magType) {
                MagazineType.Magazine.key -> mode = Mode.MagazineMode()
                MagazineType.GroupMagazine.key -> mode = Mode.GroupMagazineMode()
                else -> mode = Mode.DefaultMode()
            }

            // With no prefill, only group magazines start private. For example, a plain magazine
            // launched with the default public prefill starts unchecked.
            privacyToggle.isChecked = prefillVisibility ?: (mode is Mode.GroupMagazineMode)
        }

        spaceView.setOnClickListener {
            onExitRequested()
        }

        // textChanges emits the current text at subscription, so a blank title starts the button
        // grey. distinctUntilChanged recolors only when the title switches between blank and
        // non-blank, and any "required" error is cleared then.
        titleView.textChanges()
            .map { !it.isBlank() }
            .distinctUntilChanged()
            .doOnNext {
                setCreateEnabled(it)
                titleView.error = null
            }
            .subscribe()

        // Setting the prefill after subscribing lets the watcher see it and color the button as
        // enabled.
        if (prefillTitle != null) {
            titleView.setText(prefillTitle)
        }

        titleView.requestFocus()
        createButton.setText(if (mode is Mode.GroupMagazineMode) R.string.createGroup else R.string.create)
        createButton.setOnClickListener {
            // Only an empty title is refused here; the user is focused on the field and shown the
            // required error.
            if (titleView.text.toString().isEmpty()) {
                titleView.requestFocus()
                titleView.error = getString(R.string.titleRequired)
                return@setOnClickListener
            }

            // Copying the mode to a local fixes one value for all the type checks. For a board,
            // the first press opens the sources page, and a later press creates the board only if
            // sources were picked; otherwise nothing happens.
            val currentMode = mode
            when {
                currentMode is Mode.DefaultMode -> showSourcesPresenter()
                currentMode is Mode.SourcesMode -> if (sourceNames.isNotEmpty()) createBoard(titleView.text.toString(), descriptionView.text.toString(), sourceNames)
                // While the search page is open, the button closes it instead of creating
                // anything.
                currentMode is Mode.PresenterMode -> dismissPresenter()
                currentMode is Mode.MagazineMode -> createMagazine()
                currentMode is Mode.GroupMagazineMode -> createMagazine()
            }
        }

        // Posting waits for layout so the heights are measured. The sheet and button start below
        // the screen and slide up over 300 ms, matching finish().
        contentSheetView.post {
            contentSheetView.apply {
                translationY = (height + createButton.height).toFloat()
                animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
            }

            createButton.apply {
                translationY = createButton.height.toFloat()
                animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
            }
        }
        // Records the tap with the section, topic and origin from the launch extras.
        UsageTracker.logTapCreate(sectionId, rootTopicId, navFrom)
    }

    /**
     * The fixed name under which this screen is reported.
     */
    override fun screenName(): String {
        return "create_custom_magazine"
    }

}
