/*
 * Groups the board-management flows behind UI actions: deleting the boards tied to a topic,
 * editing a board's title or description, deleting a board, hiding a franchise from a board, and
 * showing the board options sheet. Each flow issues flap API calls on the IO scheduler, handles
 * results on the main thread, and reports outcomes through progress dialogs, toasts, usage logging
 * via logEditEvent, and SectionRefreshRequest or SectionActionRequest posts on User.eventBus.
 * Editing is a two-step chain: editBoard loads the board's TocSection, then builds and shows the
 * input dialog, then updateSectionInfo saves both fields together with the loaded version.
 * Progress dialogs are dismissed in doFinally, but only while the activity is resumed.
 */
package flipboard.gui.board

import android.text.InputType
import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import dialog.TextInputDialog as PageController
import dialogs.ProgressDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.CustomToast
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FeedItemLessLikeThisOptions
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActionRequest
import flipboard.service.SectionRefreshRequest
import flipboard.service.User2 as User
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import io.reactivex.rxjava3.core.Observable
import resources.R
import app.ads2.ActionSheet
import app.ads2.bindToActivity
import rx.ObserverAdapter
import app.android.util.BottomSheetUtil
import app.android.util.MessageFormatter
import app.android.util.getThemeDataValue
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import validation.TextValidator as InputValidator
import flipboard.gui.board.MagazineActions.logEditEvent
import flipboard.gui.board.MagazineActions.showFailureToast

/**
 * Stateless singleton; every flow takes its activity and section as arguments, so nothing is
 * shared between calls except FlipboardManager, FavoritesManager and the event bus.
 */
object BoardActions {

/**
 * JvmStatic lets Java callers invoke removeTopicBoards directly on BoardActions instead of through
 * the object's INSTANCE field.
 */
@JvmStatic
fun removeTopicBoards(topicSection: Section, navFrom: String) {
    // Chain: fetch all of the user's boards, keep those whose root topic matches topicSection
    // while also removing matching favorites, then delete the kept boards on the server.
    FlipboardManager.instance.flapClient.api.getAllBoards().subscribeOnIo().flatMap { response ->
        findRelatedBoards(topicSection, navFrom, response)
    }.flatMap { removeList ->
        deleteRelatedBoards(removeList)
    }.subscribe(ObserverAdapter())
}

private fun findRelatedBoards(
    topicSection: Section,
    navFrom: String,
    response: BoardsResponse
): Observable<List<TocSection>> {
    // Collects server-side boards whose rootTopic remoteid matches the topic; FavoritesManager
    // entries are handled separately below.
    val removeList = mutableListOf<TocSection>()
    for (sectionTocSectionPair in response.results) {
        // The comparison with true treats a missing rootTopic or remoteid as no match, so such
        // boards are never deleted.
        val matches = sectionTocSectionPair.rootTopic?.remoteid?.let { Section.FACTORY.remoteIdsMatch(it, topicSection.remoteId) } == true
        if (matches) {
            removeList.add(sectionTocSectionPair)
        }
    }
    // Favorites are looked up independently of the server list, so a favorite can be removed even
    // if no board in the response matched.
    val boards = FavoritesManager.getSectionsByRootTopic(topicSection.remoteId)
    if (boards.isNotEmpty()) {
        // The map discards the removal result and passes removeList on unchanged, so the delete
        // step waits for favorite removal to finish.
        return FavoritesManager.removeFavorites(boards, navFrom).subscribeOnIo()
            .map { removeList }
    }

    // With no favorites to remove, removeList is emitted immediately.
    return Observable.just(removeList)
}

private fun deleteRelatedBoards(removeList: List<TocSection>): Observable<*> {
    if (removeList.isNotEmpty()) {
        // Boards without a boardId are dropped here; if none has one, deleteBoards is still
        // called, with an empty list.
        val boardIds = removeList.mapNotNull { it.boardId }
        return FlipboardManager.instance.flapClient.api.deleteBoards(boardIds).subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { response ->
                if (response.success) {
                    // Tell each deleted board's section to refresh
                    for (tocSection in removeList) {
                        // Refresh requests are posted only when the server reports success;
                        // getOrCreateSectionByRemoteId supplies a Section even if none is loaded
                        // yet.
                        User.eventBus.post(
                            SectionRefreshRequest(
                                FlipboardManager.instance.currentUser,
                                FlipboardManager.instance.currentUser.getOrCreateSectionByRemoteId(tocSection.remoteid)
                            )
                        )
                    }
                }
            }
    } else {
        // An empty observable completes without emitting, so nothing is deleted and no refresh is
        // posted.
        return Observable.empty<Void>()
    }
}

/**
 * Sends both title and description in one update, so the caller must pass the unchanged field's
 * current value to keep it.
 */
private fun updateSectionInfo (
    activity: FlipboardActivity,
    section: Section,
    tocSection: TocSection,
    newTitle: String,
    newDescription: String,
    navMethod: MethodEventData,
    navFrom: String
) {
    val loadingDialog = ProgressDialog()
    loadingDialog.setMessageRes(R.string.saving)
    // Cancelling only dismisses the progress dialog; the update request keeps running and its
    // success or error handlers still fire.
    loadingDialog.setCallback(object : DialogCallback() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    loadingDialog.show(activity, "saving_board")

    (FlipboardManager.instance.flapClient.api.updateBoardDetails(
            tocSection.boardId,
            newTitle,
            newDescription,
            tocSection.version
        )).subscribeOnIo()
        .observeOnMainThread()
        .doOnNext { boardsResponse ->
            onEditTitleSuccess(section, navMethod, navFrom, activity, boardsResponse)
        }
        .doOnError { throwable ->
            onEditTitleError(section, navMethod, navFrom, activity, throwable)
        }
        .doFinally {
            // Runs after both success and error, so the progress dialog is cleared on either
            // outcome while the activity is resumed.
            dismissProgressIfAlive(activity, loadingDialog)
        }
        .subscribe(ObserverAdapter())
}

private fun onEditTitleSuccess(
    section: Section,
    navMethod: MethodEventData,
    navFrom: String,
    activity: FlipboardActivity,
    boardsResponse: BoardsResponse
) {
    // The final argument marks the outcome: 1 here for success, 0 in onEditTitleError.
    logEditEvent(section, EventDataType.edit_title_description, navMethod, navFrom, 1)

    // Notifies bus listeners that this section changed before the refresh below is started.
    User.eventBus.post(
        SectionActionRequest(
            FlipboardManager.instance.currentUser,
            section
        )
    )
    activity.toaster.showAlert(activity.getString(R.string.saved))
    // Forces a refresh of the section with replace set to false.
    FeedUpdater.refreshSectionWithParams(section, force = true, replace = false)
}

private fun onEditTitleError(
    section: Section,
    navMethod: MethodEventData,
    navFrom: String,
    activity: FlipboardActivity,
    throwable: Throwable
) {
    logEditEvent(section, EventDataType.edit_title_description, navMethod, navFrom, 0)
    activity.toaster.showMessage(activity.getString(R.string.saving_error))
}

private fun dismissProgressIfAlive(
    activity: FlipboardActivity,
    loadingDialog: ProgressDialog
) {
    // When the activity is not resumed, the dialog is not dismissed here.
    if (activity.isResumed) {
        loadingDialog.dismiss()
    }
}

/**
 * Configures the TextInputDialog imported as PageController and shows it; callers must have
 * already set the input type, initial text and any validators.
 */
private fun showEditDialog (
    builder: PageController,
    activity: FlipboardActivity,
    section: Section,
    tocSection: TocSection,
    isEditTitle: Boolean,
    navMethod: MethodEventData,
    navFrom: String
) {
    // The board load finishes asynchronously, so the activity may have paused meanwhile; the
    // dialog is then not shown at all.
    if (!activity.isResumed) return
    builder.setTitleRes(if (isEditTitle) R.string.edit_board else R.string.edit_description)
    builder.setSingleLine(false)
    builder.setPositiveRes(R.string.save)
    builder.setNegativeRes(R.string.cancel)
    builder.setCallback(object : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            val inputView = builder.editText
            if (inputView != null) {
                // For titles this runs the validator added in onEditBoardLoaded: 139 characters
                // pass, while 140 fail the length check even though setMaxLength allows typing
                // them.
                if (inputView.isValid) {
                    // Editing the title keeps the stored description, and editing the description
                    // keeps the stored title; a null stored value is sent as an empty string.
                    if (isEditTitle)
                        // Update section title
                        updateSectionInfo(
                            activity,
                            section,
                            tocSection,
                            inputView.text.toString(),
                            tocSection.description ?: "",
                            navMethod,
                            navFrom)
                    else
                        // Update section description
                        updateSectionInfo(
                            activity,
                            section,
                            tocSection,
                            tocSection.title ?: "",
                            inputView.text.toString(),
                            navMethod,
                            navFrom
                        )
                    // The dialog closes only after valid input; invalid input leaves it open and
                    // shakes the field instead.
                    dialog.dismiss()
                } else {
                    BottomSheetUtil.shakeView(inputView).start()
                }
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onShow(dialog: DialogFragment) {
            // Opens the soft keyboard as soon as the dialog appears.
            BottomSheetUtil.showKeyboard(activity)
        }
    })
    builder.show(activity, "edit_dialog")
}

/**
 * Deletes a single board; loadingDialog is the one shown by confirmDeleteBoard and is dismissed in
 * doFinally once this request ends.
 */
private fun deleteBoard(boardId: String?, activity: FlipboardActivity, section: Section, loadingDialog: ProgressDialog) {
    (FlipboardManager.instance.flapClient.api.deleteBoards(
            listOf(
                boardId
            )
        )).subscribeOnIo()
        .observeOnMainThread()
        .doOnNext { response ->
            onDeleteBoardSuccess(section, activity, response)
        }
        .doOnError { throwable ->
            onDeleteBoardError(activity, throwable)
        }
        .doFinally {
            dismissLoadingDialog(activity, loadingDialog)
        }
        .subscribe(ObserverAdapter())
}

private fun dismissLoadingDialog(activity: FlipboardActivity, loadingDialog: ProgressDialog) {
    if (activity.isResumed) {
        loadingDialog.dismiss()
    }
}

private fun onDeleteBoardSuccess(section: Section, activity: FlipboardActivity, boardResponse: FlipboardBaseResponse) {
    // A response that arrives with success false is handled as a failure and shows the same toast
    // as a request error.
    if (boardResponse.success) {
        // Refresh the deleted board's section
        User.eventBus.post(
            SectionRefreshRequest(
                FlipboardManager.instance.currentUser,
                section
            )
        )
    } else {
        showFailureToast(activity)
    }
}

private fun onDeleteBoardError(activity: FlipboardActivity, throwable: Throwable) {
    showFailureToast(activity)
}

/**
 * Asks for confirmation, then removes the board from favorites if present and deletes it on the
 * server; onFavoritesChanged defaults to a no-op.
 */
fun confirmDeleteBoard(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: MethodEventData, navFrom: String, onFavoritesChanged: (List<Section>, List<Section>) -> Unit = { _, _ -> }) {
    val alertDialogFragment = AlertDialogFragment()
    alertDialogFragment.setTitle(activity.getString(R.string.deleting_board))
    alertDialogFragment.setMessage(
        MessageFormatter.format(
            activity.getString(R.string.deleting_board_message),
            section.displayTitle
        )
    )
    alertDialogFragment.setPositiveRes(R.string.deleting)
    alertDialogFragment.setNegativeRes(R.string.cancel)

    alertDialogFragment.setCallback(object : DialogCallback() {

        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            val loadingDialog = ProgressDialog()
            loadingDialog.setMessageRes(R.string.loading)
            loadingDialog.show(activity, "delete_board_loading")

            // Favorited boards are unfavorited first, and the server delete runs only after that
            // succeeds.
            if (FavoritesManager.containsSection(section)) {
                FavoritesManager.removeFavorite(section, "profile").subscribeOnIo()
                    .observeOnMainThread()
                    .bindToActivity(activity)
                    .doOnError { throwable ->
                        onDeleteBoardFailed(section, navMethod, navFrom, activity, throwable)
                        // This path never reaches deleteBoard, whose doFinally would otherwise
                        // dismiss the dialog, so the dialog is dismissed here.
                        dismissLoadingDialog(activity, loadingDialog)
                    }
                    .doOnNext { favoritesAndOptOuts ->
                        onRelatedDeleteSuccess(section, navMethod, navFrom, boardId, activity, loadingDialog, onFavoritesChanged, favoritesAndOptOuts)
                    }
                    .subscribe(ObserverAdapter())
            } else {
                // Boards that are not favorites skip favorite removal and the delete usage event.
                deleteBoard(boardId, activity, section, loadingDialog)
            }
        }

        // Logs the failed delete with outcome 0 and shows the failure toast; the board itself is
        // left undeleted.
        private fun onDeleteBoardFailed(
            section: Section,
            navMethod: MethodEventData,
            navFrom: String,
            activity: FlipboardActivity,
            throwable: Throwable
        ) {
            logEditEvent(section, EventDataType.delete, navMethod, navFrom, 0)
            showFailureToast(activity)
        }

        // Logs success as soon as favorite removal finishes, before the server delete below has
        // completed.
        private fun onRelatedDeleteSuccess(
            section: Section,
            navMethod: MethodEventData,
            navFrom: String,
            boardId: String?,
            activity: FlipboardActivity,
            loadingDialog: ProgressDialog,
            onFavoritesChanged: (List<Section>, List<Section>) -> Unit,
            favoritesAndOptOuts: FavoritesAndOptOuts
        ) {
            val assignStateLists = favoritesAndOptOuts.userFavorites
            val finalCacheUpdateEvent = favoritesAndOptOuts.userOptOuts
            logEditEvent(
                section,
                EventDataType.delete,
                navMethod,
                navFrom,
                1
            )

            deleteBoard(boardId, activity, section, loadingDialog)

            // Hands the updated favorites and opt-outs lists to the caller after the delete
            // request has been started.
            onFavoritesChanged(assignStateLists, finalCacheUpdateEvent)
        }
    })
    alertDialogFragment.show(activity, "delete_board")
}

/**
 * First half of the edit flow: loads the current board so the dialog can start from the stored
 * text and the update can send its version.
 */
fun editBoard(flipboardActivity: FlipboardActivity, section: Section, isEditTitle: Boolean, navMethod: MethodEventData, navFrom: String) {
    val loadingDialog = ProgressDialog()
    loadingDialog.setMessageRes(R.string.loading)
    loadingDialog.show(flipboardActivity, "edit_board")

    FlipboardManager.instance.flapClient.api.getBoards(section.boardId).subscribeOnIo()
        .observeOnMainThread()
        .doOnNext { response ->
            onEditBoardLoaded(flipboardActivity, section, isEditTitle, navMethod, navFrom, response)
        }
        .doOnError { throwable ->
            onEditBoardError(flipboardActivity, throwable)
        }
        .doFinally {
            // Dismisses only the loading dialog; the edit dialog opened in onEditBoardLoaded stays
            // up.
            dismissEditBoardDialog(flipboardActivity, loadingDialog)
        }
        .subscribe(ObserverAdapter())
}

private fun onEditBoardLoaded(
    activity: FlipboardActivity,
    section: Section,
    isEditTitle: Boolean,
    navMethod: MethodEventData,
    navFrom: String,
    boardsResponse: BoardsResponse
) {
    // first() throws on an empty results list; because doOnError comes after doOnNext, that error
    // reaches onEditBoardError and shows the saving error toast.
    val tocSection = boardsResponse.results.first()

    val builder = PageController()
    if (isEditTitle) {
        // Titles capitalize each word and disable suggestions; the multi-line flag matches
        // setSingleLine(false) in showEditDialog.
        builder.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        builder.setMaxLength(140)
        builder.setTextInput(true)
        builder.setInitialText(tocSection.title)
        builder.validators.add(object : InputValidator("") {
            override fun isValid(inputView: CharSequence, isAlmostEmpty: Boolean): Boolean {
                // Rejects nearly empty input and anything 140 characters or longer.
                return !isAlmostEmpty && (inputView.length < 140)
            }
        })
    } else {
        builder.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        // Descriptions get an 8-line field; no length limit or validator is added for them here.
        builder.setLines(8)
        builder.setInitialText(tocSection.description)
    }

    showEditDialog(builder, activity, section, tocSection, isEditTitle, navMethod, navFrom)
}

private fun onEditBoardError(activity: FlipboardActivity, throwable: Throwable) {
    activity.toaster.showMessage(activity.getString(R.string.saving_error))
}

private fun dismissEditBoardDialog(
    activity: FlipboardActivity,
    loadingDialog: ProgressDialog
) {
    if (activity.isResumed) {
        loadingDialog.dismiss()
    }
}

/**
 * Shows an action sheet offering less of this franchise; confirming excludes it from the board on
 * the server and hides the item.
 */
fun hideFranchise (activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
    // Ask to confirm removal of Franchise
    val actionSheet = ActionSheet.create(activity)
    // The reason header is added only when the item has a reason and the resulting text is not
    // blank.
    if (item.hasReason()) {
        var reasonText = FeedItemLessLikeThisOptions.getReasonText(
            activity, item,
            section,
            "franchise_opt_out"
        )
        if (reasonText != null && !reasonText.isBlank()) {
            actionSheet.addSectionHeader(reasonText)
        }
    }
    actionSheet.addActionItem(
        MessageFormatter.format(
            activity.resources.getString(R.string.less_of_this_title),
            franchiseTitle
        )
    ) {
        val message =
            activity.resources.getString(R.string.less_of_this_confirm_title)
        val detailMessage =
            MessageFormatter.format(
                activity.resources.getString(R.string.less_of_this_confirm_message),
                franchiseTitle,
                section.displayTitle
            )
        val dialog = ActionDialog.create(activity, message, detailMessage)
        dialog.setPrimaryActionRes(R.string.save) {
            // Excludes the franchise from the board by its remoteid
            FlipboardManager.instance.flapClient.api.getBoards(section.boardId).subscribeOnIo().flatMap { boardsResponse: BoardsResponse ->
                val tocSection =
                    boardsResponse.results.firstOrNull()
                // When the board lookup returns no results, version 0 is sent.
                val version =
                    if (tocSection != null) tocSection.version else 0
                // flatMap makes the exclusion request wait for the board lookup, so an error from
                // either request reaches the doOnError toast below.
                FlipboardManager.instance.flapClient.api.updateBoardExclusion(
                    section.boardId,
                    featureSectionLink.remoteid,
                    version
                )
            }.observeOnMainThread()
                .doOnNext { baseResponse: BoardsResponse ->
                    FlipboardManager.instance.currentUser.notifyItemHidden(item)
                }
                .doOnError { throwable: Throwable? ->
                    CustomToast(activity).showMessage(activity.getString(R.string.dialog_error_text))
                }.subscribe(ObserverAdapter())
        }
        // The secondary action is labeled Close and no handler is attached to it here.
        dialog.setSecondaryActionRes(R.string.close)
        dialog.show()
    }
    actionSheet.show()
}

/**
 * Builds a sheet with four actions: edit title, edit description, edit sources, and delete board.
 */
fun showSectionOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)
    val editTitleString = flipboardActivity.getString(R.string.edit_title)
    actionSheet.addActionItem(
        editTitleString
    ) { editBoard(flipboardActivity, section, true, navMethod, navFrom) }

    val editDescriptionString = flipboardActivity.getString(titleEditDescription)
    actionSheet.addActionItem(
        editDescriptionString
    ) { editBoard(flipboardActivity, section, false, navMethod, navFrom) }

    val editSourcesString = flipboardActivity.getString(R.string.edit_sources)
    actionSheet.addActionItem(
        editSourcesString
    ) { FastSectionSwitcher(flipboardActivity, section, navFrom = navFrom).show() }

    val deleteBoardString = flipboardActivity.getString(R.string.delete_board)
    // The delete item adds help text naming the board and colors its title with the theme's
    // errorColor attribute.
    actionSheet.addActionItem(
        deleteBoardString,
        MessageFormatter.format(flipboardActivity.getString(R.string.delete_board_help_text), section.displayTitle),
        titleColor = flipboardActivity.getThemeDataValue(R.attr.errorColor)
    ) { confirmDeleteBoard(section, flipboardActivity, section.boardId, navMethod, navFrom) }

    actionSheet.show()

    // Logs the edit tap with the section's subsections right after the sheet is shown, before the
    // user chooses anything.
    SectionNavigation.submitEditTap(section, navFrom, section.tocSection.subsections)
}
}
