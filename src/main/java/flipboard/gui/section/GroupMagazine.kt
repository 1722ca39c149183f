/*
 * Handles group magazine contributor invites, removing oneself as a contributor, and linking a
 * topic board to a magazine. The shared state is a list of section ids stored as JSON under
 * "group_magazine_prompt_list". Accepting an invite adds the section's id to that list, and
 * showGroupMagazinePromptIfNeeded later shows a one-time snackbar for it and then removes the id.
 * Invites flow from handleGroupMagazineInvite to showInviteDialog, through an optional login, and
 * into acceptContributorInvite, whose Boolean callback drives the list and a delayed snackbar.
 * createMagazineBoard reuses or creates a board for a topic, associates the magazine with it, and
 * then opens the board screen.
 */
package flipboard.gui.section

import android.content.Intent
import androidx.fragment.app.DialogFragment
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import app.android.util.BottomSheetUtil
import app.android.util.Observer
import app.android.util.format
import app.android.util.getStringOrNull
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.ActionDialog
import flipboard.gui.InviteView
import flipboard.gui.board.MagazineActions as BoardUsageTracker
import flipboard.gui.board.EmptyBottomSheetCallback
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.service.BoardRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.service.GlobalPrefs.globalSharedPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import app.ads2.SignInHelper
import app.ads2.ShareUtils
import com.google.android.material.snackbar.Snackbar
import events.EditionChangedEvent
import resources.R
import json.JsonUtil
import serialization.TypeDescriptor
import io.reactivex.rxjava3.core.Observable
import java.util.ArrayList

/**
 * A missing or blank value yields a new empty list, so callers can add to it or remove from it
 * without a null check. Stored duplicates come back unchanged.
 */
private fun getPromptList(): MutableList<String> {
    val prefs = globalSharedPrefs
    val json = prefs.getStringOrNull("group_magazine_prompt_list")
    return if (!json.isNullOrBlank()) {
        JsonUtil.fromJson(json, TypeDescriptor<MutableList<String>>())
    } else {
        ArrayList()
    }
}

/**
 * The whole list replaces the previous value. apply() writes it asynchronously, so the call does
 * not wait for the write.
 */
private fun savePromptList(sections: List<String>) {
    val json = JsonUtil.toJson(sections)
    FlipboardManager.instance.sharedPreferences.edit().putString("group_magazine_prompt_list", json).apply()
}

/**
 * No duplicate check is made. Accepting the same magazine twice stores its id twice, and each
 * removal drops only one occurrence.
 */
private fun addSectionToPromptList(sectionId: String) {
    val sections = getPromptList()
    sections.add(sectionId)
    savePromptList(sections)
}

/**
 * An absent id leaves the list's contents the same, but the list is still written back.
 */
fun removeFromPromptList(remoteId: String) {
    val sections = getPromptList()
    sections.remove(remoteId)
    savePromptList(sections)
}

/**
 * The snackbar appears on the activity's bottom sheet one second after the call. The tablet string
 * is used when the device reports it is a tablet.
 */
private fun showGroupMagazineToast(activity: FlipboardActivity) {
    FlipboardManager.instance.postDelayed(1000L) {
        val resId = if (FlipboardManager.instance.isTablet()) R.string.group_magazine_joined_message_tablet else R.string.group_magazine_joined_message
        ShareUtils.showSnackbar(activity.bottomSheet, activity, resId, Snackbar.LENGTH_SHORT)
    }
}

/**
 * Public magazines get an ActionDialog with accept and not-now buttons. Other magazines show an
 * InviteView in the bottom sheet, and closing that sheet without accepting restarts the launch
 * flow.
 */
private fun showInviteDialog(activity: FlipboardActivity, target: Section, invite: Invite) {
    if (target.isPublicMagazine()) {
        val title = activity.getString(R.string.accept_invite_dialog_title)
        val body = format(activity.getString(R.string.accept_invite_dialog_message_format), invite.authorDisplayName, invite.title)
        val dialog = ActionDialog.create(activity, title, body, true, false)
        dialog.setPrimaryActionRes(R.string.accept_button) {
            // With a pending account, the invite is accepted only after a successful login through
            // requireLoginForInvite.
            if (SignInHelper.hasPendingAccount()) {
                requireLoginForInvite(activity, target, invite) {
                    acceptInviteWithProgress(activity, target, invite, dialog)
                }
            } else {
                acceptInviteWithProgress(activity, target, invite, dialog)
            }
        }
        dialog.setSecondaryActionRes(R.string.not_now_button)
        dialog.present()
    } else {
        // Both the bind callback and the dismiss listener use this flag. The callback sets it
        // before calling dismissSheet, so onDismissed already sees the user's choice.
        var accepted = false
        val inviteView = InviteView(activity)
        inviteView.bindInvite(target, invite) { inviteAccepted ->
            accepted = inviteAccepted
            val b = activity.bottomSheet
            b.dismissSheet()

            if (inviteAccepted) {
                addSectionToPromptList(target.remoteId)
                showGroupMagazineToast(activity)
            }
        }
        val b = activity.bottomSheet
        b.setPeekSheetTranslation(BottomSheetUtil.peekSheetTranslation())
        b.showWithSheetView(inviteView, EmptyBottomSheetCallback())
        // The listener removes itself after the first dismissal, so later sheets shown on the same
        // layout do not trigger the relaunch.
        b.addOnSheetDismissedListener(object : com.flipboard.bottomsheet.OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                if (!accepted) {
                    val intent = LaunchActivity.createIntent(b.context, "group_magazine_not_now")
                    // NEW_TASK together with CLEAR_TASK replaces the whole task with the launch
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    activity.startActivity(intent)
                }
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }
}

/**
 * Progress is shown inside the same dialog. The dialog closes on both outcomes because
 * acceptContributorInvite reports either true or false through the callback.
 */
private fun acceptInviteWithProgress(activity: FlipboardActivity, section: Section, invite: Invite, dialog: ActionDialog) {
    dialog.showProgress(activity.resources.getString(R.string.accepting_invite_progress))
    acceptContributorInvite(activity, section, invite) { accepted ->
        dialog.close()
        if (accepted) {
            addSectionToPromptList(section.remoteId)
            showGroupMagazineToast(activity)
        }
    }
}

/**
 * Confirming starts login with request code 10026 and runs the action only if login succeeds.
 * Cancelling finishes the activity when the section is not followed.
 */
fun requireLoginForInvite(activity: FlipboardActivity, section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
    val f = AlertDialogFragment()
    f.setTitleRes(R.string.login_required_title)
    f.setMessage(format(activity.getString(R.string.login_to_join_magazine_message_format), invite.title))
    f.setPositiveButtonRes(R.string.login_button)
    f.setNegativeButtonRes(R.string.cancel_button)
    f.setListener(object : DialogCallback() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            AccountLoginActivity.startForResult(
                activity,
                "invite",
                showSkipButton = false,
                requestCode = 10026
            ) { loginResult ->
                if (loginResult.wasSuccessful()) {
                    performActionAfterLogin()
                }
            }
        }

        override fun onNegativeClicked(dialog: DialogFragment) {
            if (!section.isFollowed()) {
                activity.finish()
            }
        }
    })
    f.show(activity.supportFragmentManager, "create_for_invite")
}

/**
 * The remote id is prefixed with "auth/" unless it already has it, so "abc" is looked up as
 * "auth/abc". The function returns silently if the magazine, its target, or the current user's
 * contributor entry is not found.
 */
fun confirmRemoveContributor(activity: FlipboardActivity, section: Section) {
    var magazineTarget = section.remoteId
    if (!magazineTarget.startsWith("auth/")) {
        magazineTarget = "auth/" + magazineTarget
    }

    val magazine = FlipboardManager.instance.currentUser.findMagazine(magazineTarget) ?: return
    val target = magazine.magazineTarget ?: return
    val contributors = section.contributors
    val userId = FlipboardManager.instance.currentUser.uid
    val contributor = contributors?.find { it.userid == userId } ?: return

    val f = AlertDialogFragment()
    f.setTitleRes(R.string.remove_contributor_title)
    f.setMessage(String.format(activity.getString(R.string.remove_contributors_alert_message_format), section.title))
    f.setPositiveButtonRes(R.string.remove_button)
    f.setNegativeButtonRes(R.string.cancel_button)
    f.setListener(object : DialogCallback() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            // RemoveContributorCallback decides what happens after the server replies.
            section.removeMagazineContributor(target, contributor, RemoveContributorCallback(magazine, section, activity))
        }
    })

    f.showDialog(activity, "remove_self_from_contributors")
}

/**
 * Nothing happens when the activity is not active. A user who has not finished first launch is
 * sent to the launch flow with the invite flag, and the current activity is finished.
 */
fun handleGroupMagazineInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    if (!activity.isActive()) {
        return
    }
    if (!FlipboardManager.instance.currentUser.hasCompletedFirstLaunch()) {
        // Sends the user through the launch flow, which shows the invite dialog afterwards
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
        val intent = ActivityIntents.createLaunchIntent(activity, "invite")
        intent.putExtra("extra_show_invite_dialog", true)
        activity.startActivity(intent)
        activity.finish()
    } else {
        showInviteDialog(activity, section, invite)
    }
}

/**
 * The snackbar appears at most once per stored id, because the id is removed and saved as soon as
 * the snackbar is shown. Its action opens the board and logs the tap.
 */
fun showGroupMagazinePromptIfNeeded(activity: FlipboardActivity, section: Section) {
    val sections = getPromptList()
    if (sections.any { it == section.remoteId }) {
        Snackbar.make(activity.bottomSheet, R.string.group_magazine_board_prompt, Snackbar.LENGTH_LONG)
            .setAction(R.string.group_magazine_board_prompt_action) {
                BoardUsageTracker.openBoardForSection(activity, section)
                BoardUsageTracker.logMagazineEvent("add_board_prompt_tapped", 1, "group_magazine_prompt", section.tocSection)
            }
            .show()
        sections.remove(section.remoteId)
        savePromptList(sections)
    }
}

/**
 * A usage event is logged before the request is made. The request runs on the IO scheduler, and
 * results arrive on the main thread. On success the callback gets true, and on error it gets false
 * once the error dialog is dismissed.
 */
fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite, onResult: ((Boolean) -> Unit)?) {
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()

    FlipboardManager.instance.flapClient.flapService.acceptContributorInvite(invite.magazineTarget, invite.inviteToken)
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
        .doOnNext {
            // First-launch completion is recorded here so that a user who accepts an invite during
            // launch is not treated as first-launch again.
            if (FlipboardManager.instance.isFirstLaunch()) {
                FlipboardManager.instance.markFirstLaunchDone()
                FlipboardManager.instance.currentUser.onFirstLaunchDone()
            }

            FlipboardManager.instance.currentUser.fetchMagazines()

            // If the section is stale, the callback waits for a refresh to finish. Otherwise it
            // fires at once.
            if (!section.isUpToDate()) {
                section.addObserver(object : Observer<Section, Section.SectionMessage, Any> {
                    override fun onChanged(observable: Section, sectionMessage: Section.SectionMessage, o2: Any?) {
                        // The observer detaches at the first end message, so the callback runs
                        // only once. runOnMainOrPost moves the callback to the main thread.
                        if (sectionMessage.isEndMessage) {
                            observable.removeObserver(this)
                            FlipboardManager.instance.runOnMainOrPost {
                                onResult?.invoke(true)
                            }
                        }
                    }
                })
                FeedUpdater.refreshSection(section, true, false)
            } else {
                onResult?.invoke(true)
            }

        }
        .doOnNext {
            // Only the first returned result is used, and only when the response's created flag is
            // true. That result becomes a new favorite, added with a loading indicator.
            val accepted = it.results?.firstOrNull()
            if (accepted != null && it.created) {
                val newSection = Section(accepted)
                val addFavoritePromise = FavoritesManager.addFavorite(newSection, "toc")
                BoardUsageTracker.runWithLoading(addFavoritePromise, activity, "toc", newSection, UsageEvent.EventDataType.group_magazine_invite_accept, UsageEvent.MethodEventData.group_magazine_invite_accept, "group_magazine_invite_accept", false)
            }
        }
        .doOnError {
            val f = AlertDialogFragment()
            f.setTitleRes(R.string.accept_invite_error_title)
            f.setMessageRes(R.string.accept_invite_error_message)
            f.setPositiveButtonRes(R.string.ok_button)
            f.setListener(object : DialogCallback() {
                override fun onDismissed(dialog: DialogFragment) {
                    onResult?.invoke(false)
                }
            })
            f.show(activity.supportFragmentManager, "accept_invite")
        }
        .subscribe(EditionChangedEvent())
}

/**
 * doFinally opens the board screen once the chain finishes, whether it succeeds or fails.
 */
fun createMagazineBoard(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, boardTitle: String?) {
    FlipboardManager.instance.flapClient.fetchBoards().subscribeOnIo()
        .flatMap { boards: BoardsResponse ->
            findBoardForTopic(magazineSection, rootTopicId, boardTitle, boards)
        }.doFinally {
            startMagazineCreate(activity, magazineSection, rootTopicId)
        }.subscribe(EditionChangedEvent())
}

/**
 * An existing board is matched by its root topic's remoteid, and the first match is reused.
 * Otherwise a board titled boardTitle is created from that single topic. Both paths end in
 * associateBoard.
 */
private fun findBoardForTopic(magazineSection: Section, rootTopicId: String, boardTitle: String?, boards: BoardsResponse): Observable<Int> {
    val existingSection = boards.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }
    return if (existingSection == null) {
        val createBoard = FlipboardManager.instance.flapClient.flapService.createBoardFromTopic(boardTitle, rootTopicId, listOf(rootTopicId)).map {
            // first() throws on an empty results list. That error reaches doOnError below.
            it.toFirstSection()
        }
        createBoard.observeOnMainThread()
            .flatMap { section ->
                onBoardCreated(magazineSection, rootTopicId, section)
            }.doOnError {
                onBoardCreateError(it)
            }
    } else {
        associateBoard(Section(existingSection), magazineSection, rootTopicId)
    }
}

/**
 * The failure is logged with 0 as its value.
 */
private fun onBoardCreateError(e: Throwable) {
    BoardUsageTracker.logMagazineEvent("topical_board", 0, "home_carousel")
}

/**
 * This posts a BoardRequest, logs success as 1, and adds the board as a favorite in a separate
 * subscription, so the association does not wait for the favorite to be saved.
 */
private fun onBoardCreated(magazineSection: Section, rootTopicId: String, section: Section): Observable<Int> {
    User2.eventBus.post(BoardRequest(FlipboardManager.instance.currentUser, section.remoteId))
    BoardUsageTracker.logMagazineEvent("topical_board", 1, "home_carousel", section.tocSection)
    FavoritesManager.addFavorite(section, "board_creation").subscribe(EditionChangedEvent())
    return associateBoard(section, magazineSection, rootTopicId)
}

private fun startMagazineCreate(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String) {
    BoardUsageTracker.openBoardForSection(activity, magazineSection)
}

private fun BoardsResponse.toFirstSection(): Section {
    return Section(results.first())
}

/**
 * The magazine's id is sent as the one added section, with nothing removed, along with the board's
 * current toc version. Success maps to 1 and any error maps to 0, so this stream never errors and
 * the result is always logged.
 */
private fun associateBoard(smartMagazine: Section, magazineSection: Section, rootTopicId: String): Observable<Int> {
    val request = FlipboardManager.instance.flapClient.flapService.updateBoardSections(smartMagazine.boardId, listOf(magazineSection.remoteId), emptyList(), smartMagazine.tocSection.version)
    return request.subscribeOnIo().map { 1 }.onErrorReturn { 0 }
        .doOnNext { success ->
            logAssociateBoard(magazineSection, rootTopicId, smartMagazine, success)
        }
}

private fun logAssociateBoard(magazineSection: Section, rootTopicId: String, smartMagazine: Section, success: Int?) {
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
    // The type is recorded as private_mag when the magazine is private and as public_mag
    // otherwise.
    usageEvent.set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivate()) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
    usageEvent.set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
    usageEvent.set(UsageEvent.CommonEventData.target_id, rootTopicId)
    usageEvent.set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
    usageEvent.set(UsageEvent.CommonEventData.success, success)
    usageEvent.submit()
}
