/*
 * Drives the magazine actions behind the app's menus: creating, editing, renaming, changing
 * privacy, resetting covers, deleting, adding to or removing from home, and sharing invites. Each
 * action either opens an ActionSheet or dialog or starts an Rx chain or FlapClient callback. The
 * result is reported back to the UI and to usage logging. Most flows pair a user-visible step (a
 * progress or alert dialog, or a toast) with a usage event whose success field is 1 or 0, so both
 * must stay in step when a flow changes. Lookups of a board from a magazine id all go through
 * fetchTocSection, which never fails and yields an empty Optional when nothing matches.
 */
package flipboard.gui.board

import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import dialogs.ProgressDialog
import dialog.TextInputDialog
import app.android.util.BottomSheetUtil as AndroidUtil
import app.android.util.MessageFormatter as StringUtils
import app.android.util.getThemeDataValue as getThemeColor
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.CustomToast
import flipboard.gui.section.SectionLauncher
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Account
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionCreationException
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.TargetId
import flipboard.util.ActivityIntents
import app.util.Optional as FranchiseMeta
import observers.SimpleObserver
import app.usage.UsageEvents
import app.ads2.ActionSheet
import app.ads2.FlipLog
import app.ads2.SectionUtils
import app.ads2.SocialHelper
import app.ads2.bindTo
import validation.TextValidator
import app.res3.R
import io.reactivex.rxjava3.core.Observable
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

// Title of the description editor; the edit dialog compares against it to tell which field is being edited.
internal val titleEditDescription = R.string.magazine_editing_edit_description

object MagazineActions {

/**
 * The extension below compiles to a JVM method with the same name and parameter list (its receiver
 * becomes the first parameter), so this wrapper needs its own JVM name to avoid a signature clash.
 * Its categoryId and disableMagazineTip arguments land in the extension's navFromForFavorite and
 * showErrorDialog parameters.
 */
@JvmName("runObservableWithLoading")
fun runWithLoading(observable: Observable<*>, activity: FlipboardActivity, categoryId: String, section: Section, type: EventDataType, data: MethodEventData, navFrom: String, disableMagazineTip: Boolean = true) = observable.runWithLoading(activity, categoryId, section, type, data, navFrom, disableMagazineTip)

/**
 * Shows a "loading" progress dialog, then runs the observable. Every emitted item logs a success
 * edit event, and an error logs a failure and may show a dialog. doFinally dismisses the progress
 * dialog on completion, error or disposal, so it never outlives the chain. bindTo ties the
 * subscription to the activity.
 */
fun Observable<*>.runWithLoading(activity: FlipboardActivity, navFromForFavorite: String, section: Section, eventType: EventDataType, navMethod: MethodEventData, navFrom: String, showErrorDialog: Boolean = true) {
    val dialog = ProgressDialog()
    dialog.setMessage(R.string.loading)
    dialog.show(activity, "loading")
    observeOnMainThread()
            .subscribeOnIo()
            .bindTo(activity)
            .doOnNext { logSuccess(section, eventType, navMethod, navFrom, it) }
            .doOnError { logFailure(section, eventType, navMethod, navFrom, showErrorDialog, activity, navFromForFavorite, it) }
            .doFinally { dialog.dismiss() }
            .subscribe(SimpleObserver())
}

/**
 * Each onNext logs one success event; the emitted value itself is not read.
 */
private fun logSuccess(section: Section, eventType: EventDataType, navMethod: MethodEventData, navFrom: String, o: Any?) {
    logEditEvent(section, eventType, navMethod, navFrom, 1)
}

/**
 * The failure event is logged before any dialog, so it is recorded even when showErrorDialog is
 * false.
 */
private fun logFailure(section: Section, eventType: EventDataType, navMethod: MethodEventData, navFrom: String, showErrorDialog: Boolean, activity: FlipboardActivity, navFromForFavorite: String, e: Throwable) {
    logEditEvent(section, eventType, navMethod, navFrom, 0)
    if (showErrorDialog) {
        // A SectionCreationException shows the favorites-full alert instead of the generic error.
        // Its action retries addFavorite through runWithLoading with the same arguments, so a
        // retry that fails again can reopen the same alert.
        if (e is SectionCreationException) {
            FavoritesAlerts.showFavoritesFullAlert(activity, section.displayTitle) { FavoritesManager.addFavorite(section, navFromForFavorite).runWithLoading(activity, navFromForFavorite, section, eventType, navMethod, navFrom, showErrorDialog) }
        } else {
            val dialog = AlertDialogFragment()
            dialog.setTitle(R.string.error_title)
            dialog.setMessage(R.string.error_message)
            dialog.show(activity, "error")
        }
    }
}

/**
 * Asks the server for a shortened link to the section. The Pair it emits is handed on unchanged;
 * errors reach SimpleObserver and nothing is shown to the user.
 */
private fun fetchAndOpenMagazine(flipboardActivity: FlipboardActivity, accountName: String, remoteId: String, title: String, previewImageUrl: String?, partnerName: String?, goToMag: Boolean, magazineRemoteId: String?, navFrom: String) {
    FlipboardManager.instance.flapClient
        .shortenSection(flipboardActivity, remoteId, title, previewImageUrl, true, magazineRemoteId)
        .doOnNext { openMagazineResult(goToMag, flipboardActivity, accountName, title, remoteId, partnerName, navFrom, it) }
        .subscribe(SimpleObserver())
}

/**
 * The screenshot URI is attached only when goToMag is true; otherwise the invite is shared without
 * one.
 */
private fun openMagazineResult(goToMag: Boolean, flipboardActivity: FlipboardActivity, accountName: String, title: String, remoteId: String, partnerName: String?, navFrom: String, response: Pair<String, String>) {
    SocialHelper.shareInviteContributor(flipboardActivity, accountName, title, response.first, response.second, if (goToMag) SocialHelper.getScreenshotUri(flipboardActivity) else null, remoteId, partnerName, navFrom)
}

/**
 * The magazine's own remoteid is the section being shared, and the remoteId argument is forwarded
 * as magazineRemoteId. shouldGoToMagazine is always true from this entry point.
 */
fun showMagazineDetails(magazine: Magazine, activity: FlipboardActivity, remoteId: String?, navFrom: String) = with(magazine) {
    openMagazineForTopic(activity, this.remoteid, title, image?.largestAvailableUrl, null, true, remoteId, navFrom)
}

/**
 * Offers three creation choices that differ only in the MagazineType passed to the same start
 * call. Every other argument, including goToMag, navFrom and launchExtra, is shared by all three.
 */
fun showCreateMagazineOptions(activity: FlipboardActivity, goToMag: Boolean, navFrom: String, launchExtra: String? = null) {
    val sheet = ActionSheet(activity)
    sheet.addSectionTitle(activity.getString(R.string.make_a_magazine_title).uppercase(Locale.ROOT))
    sheet.addAction(R.string.create_magazine_option_title, R.string.create_magazine_option_description) { CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Magazine, goToMag, navFrom, 1338, null, null, launchExtra, null, null) }
    sheet.addAction(R.string.create_group_magazine_option_title, R.string.create_group_magazine_option_description) { CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, goToMag, navFrom, 1338, null, null, launchExtra, null, null) }
    sheet.addAction(R.string.create_board_option_title, R.string.create_board_option_description) { CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Board, goToMag, navFrom, 1338, null, null, launchExtra, null, null) }
    sheet.show()
}

/**
 * fetchTocSection swallows errors, so this always ends in one of the two branches of
 * openTocSection once the request finishes.
 */
fun openBoardForSection(activity: FlipboardActivity, section: Section) {
    fetchTocSection(section.remoteId)
            .doOnNext { openTocSection(activity, it) }
            .subscribe(SimpleObserver())
}

/**
 * If the remote id matched a board, that board opens; otherwise the user lands on the general
 * boards list. Both paths use the "magazine_view" source.
 */
private fun openTocSection(activity: FlipboardActivity, tocMeta: FranchiseMeta<TocSection?>) {
    val tocSection = tocMeta.value
    if (tocSection != null) {
        SectionLauncher.fromTocSection(tocSection).open(activity, "magazine_view")
    } else {
        ActivityIntents.openBoards(activity, "magazine_view")
    }
}

/**
 * Reports through a FlapCallback rather than Rx. Success logs 1 and shows a toast; an error logs 0
 * and shows nothing to the user.
 */
fun resetMagazineCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    SectionUtils.resetCover(magazine, object : FlapClient.FlapCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            val log = SectionUtils.log
            if (log.isEnabled) {
                // The main logger uses the bare tag, while any other logger gets its name
                // appended, e.g. "tag: name".
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "successfully reset the cover: $result")
            }
            logEditEvent(section, EventDataType.change_cover, navMethod, navFrom, 1)
            CustomToast.postMessage(flipboardActivity, flipboardActivity.getString(R.string.edit_magazine_success))
        }

        override fun onError(message: String) {
            val log = SectionUtils.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "resetting the magazine cover has failed: $message")
            }
            logEditEvent(section, EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

/**
 * Writes the new title and description into the magazine object before the request. The local
 * object holds the new values whether or not the server accepts them.
 */
internal fun saveMagazineEdits(flipboardActivity: FlipboardActivity, magazine: Magazine, section: Section, newTitle: String, newDescription: String?, navMethod: MethodEventData, navFrom: String) {
    val dialog = ProgressDialog()
    dialog.setMessage(R.string.editing_magazine)
    // Cancelling the progress dialog only dismisses it; the update request keeps running.
    dialog.setCallback(object : DialogCallback() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    val showProgress = Runnable {
        dialog.show(flipboardActivity.supportFragmentManager, "editing_magazine")
    }
    // The callback gets the same Runnable and dialog that are scheduled below, so it can act on
    // the progress dialog once the update finishes.
    val callback = MagazineEditCallback(section, navMethod, navFrom, magazine, flipboardActivity, showProgress, dialog)
    magazine.title = newTitle
    magazine.description = newDescription
    FlipboardManager.instance.user.updateMagazine(magazine, callback)
    // The progress dialog is shown only after 500 ms, via postDelayed, rather than at once.
    FlipboardManager.instance.postDelayed(showProgress, 500)
}

/**
 * With a section, target_id is its subsections' remote ids joined by commas, e.g. subsections "a"
 * and "b" give "a,b". Without a section, every section field is null.
 */
fun logMagazineEvent(type: String, success: Int, navFrom: String?, section: TocSection? = null) {
    val usageEvent = createUsageEvent(type, success, navFrom, section?.remoteid, section?.title, section?.description?.length)
    usageEvent.set(CommonEventData.section_id, section?.remoteid)
    val targetId = section?.subsections?.joinToString(",") { it.remoteid }
    usageEvent.set(CommonEventData.target_id, targetId)
    usageEvent.submit()
}

@JvmStatic
fun showSectionMagazine(activity: FlipboardActivity, section: Section, magazineRemoteId: String?, navFrom: String) {
    // Shares the section itself with shouldGoToMagazine false, so no screenshot is attached to the
    // invite.
    openMagazineForTopic(activity, section.remoteId, section.displayTitle, section.imageUrl, section.partnerId2, false, magazineRemoteId, navFrom)
}

/**
 * Requires the "flipboard" account and a non-null title; if either is missing, only an
 * "unavailable" toast is shown.
 */
private fun openMagazineForTopic(flipboardActivity: FlipboardActivity, remoteId: String, magazineTitle: String?, previewImageUrl: String?, partnerName: String?, shouldGoToMagazine: Boolean, magazineRemoteId: String?, navFrom: String) {
    FlipboardManager.instance.user
        .getAccount("flipboard").let { account ->
            if (account != null && magazineTitle != null) {
                // When no magazine id was given, it is found by looking up the board that contains
                // remoteId and taking that board's root topic id, which may still be null.
                if (magazineRemoteId.isNullOrBlank()) {
                    fetchTocSection(remoteId)
                        .doOnNext { fetchAndOpenFromSection(flipboardActivity, account, remoteId, magazineTitle, previewImageUrl, partnerName, shouldGoToMagazine, navFrom, it) }
                        .subscribe(SimpleObserver())
                } else
                    fetchAndOpenMagazine(flipboardActivity, account.name, remoteId, magazineTitle, previewImageUrl, partnerName, shouldGoToMagazine, magazineRemoteId, navFrom)
            } else
                CustomToast.postAlert(flipboardActivity, flipboardActivity.getString(R.string.invite_contributors_unavailable))
        }
}

/**
 * Unwraps the board lookup; if no board matched, tocSection is null and null is passed on as the
 * magazine id.
 */
private fun fetchAndOpenFromSection(flipboardActivity: FlipboardActivity, account: Account, remoteId: String, magazineTitle: String, previewImageUrl: String?, partnerName: String?, shouldGoToMagazine: Boolean, navFrom: String, tocMeta: FranchiseMeta<TocSection?>) {
    val tocSection = tocMeta.value
    fetchAndOpenMagazine(flipboardActivity, account.name, remoteId, magazineTitle, previewImageUrl, partnerName, shouldGoToMagazine, tocSection?.rootTopic?.remoteid, navFrom)
}

/**
 * The magazine id fills both section_id and magazine_id, and the target is always email.
 */
fun logEmailShare(eventAction: EventAction, magazineId: String?, partner_id: String?, url: String?, navFrom: String?) {
    UsageEvent.create(eventAction, EventCategory.general)
            .set(CommonEventData.section_id, magazineId)
            .set(CommonEventData.magazine_id, magazineId)
            .set(CommonEventData.partner_id, partner_id)
            .set(CommonEventData.url, url)
            .set(CommonEventData.target_id, TargetId.email)
            .set(CommonEventData.nav_from, navFrom)
            .submit()
}

/**
 * number_items counts the section's items, leaving out any section cover; e.g. five items of which
 * one is the cover gives 4.
 */
fun logMagazineViewed(section: Section) {
    val usageEvent = UsageEvent.create(EventAction.click, EventCategory.general)
    usageEvent.set(CommonEventData.type, section.feedType)
    usageEvent.set(CommonEventData.method, MethodEventData.magazine_view)
    usageEvent.set(CommonEventData.number_items, section.getItems().filter { !it.isSectionCover }.size)
    usageEvent.set(CommonEventData.section_id, section.remoteId)
    usageEvent.submit()
}

/**
 * Only privateMagazine, compared by identity, maps to "private_mag"; any other visibility is
 * logged as "public_mag".
 */
fun logMagazineVisibility(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, magazineDescriptionLength: Int?, magazineId: String? = null, magazineName: String? = null) {
    val eventDataType = if (magazineVisibility === MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
    createUsageEvent(eventDataType, success, navFrom, magazineId, magazineName, magazineDescriptionLength).submit()
}

/**
 * success is 1 or 0 throughout this object; methodEventData may be null and is set as given.
 */
fun logEditEvent(section: Section, type: EventDataType, methodEventData: MethodEventData?, navFrom: String, success: Int) {
    val usageEvent = UsageEvents.createSectionEvent(EventCategory.magazine, EventAction.edit, section)
    usageEvent.set(CommonEventData.type, type)
    usageEvent.set(CommonEventData.method, methodEventData)
    usageEvent.set(CommonEventData.nav_from, navFrom)
    usageEvent.set(CommonEventData.success, success)
    usageEvent.submit()
}

/**
 * The edit entry appears only when the magazine found by target was written by the current user. A
 * missing magazine gives a null author id, which hides the entry.
 */
fun showMagazineMenu(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String) {
    val magazine = FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)
    val sheet = ActionSheet.create(flipboardActivity)
    // The shared section items are added with delete allowed, after the optional edit entry.
    if (magazine?.author?.userid == FlipboardManager.instance.user.uid) {
        val title = StringUtils.format(flipboardActivity.getString(R.string.action_sheet_edit_magazine_format), magazine.title)
        sheet.addActionItem(title) { showMagazineSettings(flipboardActivity, section, magazine, navMethod, navFrom) }
    }
    sheet.addSectionMenuItems(flipboardActivity, section, navMethod, navFrom, true)
    sheet.show()
}

fun showFailureToast(activity: FlipboardActivity) {
    activity.toaster.showError(activity.resources.getString(R.string.delete_magazine_failed))
}

/**
 * The dialog is not cancelable, so only Save or Cancel close it. On Save, the value is valid only
 * once every validator passes.
 */
private fun showEditDialog(inputDialog: TextInputDialog, flipboardActivity: FlipboardActivity, magazine: Magazine, section: Section, titleRes: Int, navMethod: MethodEventData, navFrom: String) {
    inputDialog.setTitle(titleRes)
    inputDialog.setCancelable(false)
    inputDialog.setPositiveText(R.string.save_button)
    inputDialog.setNegativeText(R.string.cancel_button)
    inputDialog.setCallback(object : DialogCallback() {
        override fun onPositiveClick(dialog: DialogFragment) {
            val formEditText = inputDialog.editText
            if (formEditText != null) {
                if (formEditText.isValid) {
                    // The title resource tells the two editors apart: the description id saves a
                    // new description and keeps the title, and any other id saves a new title and
                    // keeps the description.
                    if (titleRes == titleEditDescription) {
                        saveMagazineEdits(flipboardActivity, magazine, section, magazine.title, formEditText.text.toString(), navMethod, navFrom)
                    } else {
                        saveMagazineEdits(flipboardActivity, magazine, section, formEditText.text.toString(), magazine.description, navMethod, navFrom)
                    }
                    // The dialog is dismissed only after a valid save; invalid input shakes the
                    // field and leaves the dialog open for correction.
                    dialog.dismiss()
                } else {
                    AndroidUtil.shakeView(formEditText).start()
                }
            }
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }

        // Runs on every way the dialog closes, so the keyboard is hidden after both Save and
        // Cancel.
        override fun onDismiss(dialog: DialogFragment) {
            AndroidUtil.hideKeyboard(flipboardActivity)
        }
    })
    inputDialog.show(flipboardActivity, "edit_dialog")
}

/**
 * The switch shows "private", so it starts checked when the magazine is not visible. The failure
 * flag is shared by every toggle made from this one sheet.
 */
fun showPrivacyToggle(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    val privacyChangeFailed = AtomicReference<Boolean?>(false)
    val sheet = ActionSheet.create(flipboardActivity)
    val privacyView = sheet.inflateLayout(R.layout.magazine_action_privacy)
    val privacyToggle = privacyView.findViewById<View>(R.id.magazine_action_privacy_toggle) as SwitchCompat
    privacyToggle.isChecked = !magazine.isMagazineVisible
    privacyToggle.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean -> onPrivacyToggled(magazine, privacyToggle, flipboardActivity, privacyChangeFailed, section, navMethod, navFrom, button, isChecked) }
    sheet.addView(privacyView)
    sheet.show()
}

private fun onPrivacyToggled(magazine: Magazine, privacyToggle: SwitchCompat, flipboardActivity: FlipboardActivity, privacyChangeFailed: AtomicReference<Boolean?>, section: Section, navMethod: MethodEventData, navFrom: String, button: CompoundButton, isChecked: Boolean) {
    // The request goes ahead only when the switch has moved away from the magazine's stored
    // visibility. For a visible magazine, the switch starts unchecked; a tap checks it, true ==
    // true, and the request runs. The revert in doOnError sets it back to unchecked; that fires
    // this listener again, but true != false, so it returns without a second request.
    val privacyToggled = magazine.isMagazineVisible == privacyToggle.isChecked
    if (!privacyToggled) {
        return
    }
    val progressDialog = ProgressDialog()
    progressDialog.setMessage(R.string.editing_magazine)
    progressDialog.show(flipboardActivity.supportFragmentManager, "editing_magazine")
    // The switch state picks the requested visibility: checked means private, unchecked means
    // public.
    val privacy = if (button.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
    FlipboardManager.instance.flapClient
            .api
            .editMagazine(magazine.magazineTarget, privacy.key, magazine.title, magazine.description ?: "", magazine.magazineContributorsCanInviteOthers)
            .observeOnMainThread()
            .subscribeOnIo()
            .doOnNext { response: FlipboardBaseResponse ->
                if (response.success) {
                    // On success the new visibility is stored on the magazine and in the user's
                    // copy, the feed is refreshed, and a success event is logged here.
                    privacyChangeFailed.set(false)
                    magazine.magazineVisibility = privacy
                    FlipboardManager.instance.user.replaceMagazine(magazine)
                    flipboardActivity.toaster.showSuccess(flipboardActivity.getString(R.string.edit_magazine_success))
                    FeedUpdater.updateFeed(section, true, false)
                    logEditEvent(section, EventDataType.edit_privacy, navMethod, navFrom, 1)
                } else {
                    // A response with success false counts as a failure and shows an error; the
                    // switch stays where the user moved it.
                    privacyChangeFailed.set(true)
                    flipboardActivity.toaster.showError(flipboardActivity.getString(R.string.edit_magazine_privacy_failed))
                }
            }
            .doOnError {
                privacyChangeFailed.set(true)
                // On a network or parse error, the switch is flipped back so it matches the
                // unchanged magazine.
                button.isChecked = !button.isChecked
                flipboardActivity.toaster.showError(flipboardActivity.getString(R.string.edit_magazine_privacy_failed))
            }
            .doFinally {
                // Failure is logged once, here, for both the unsuccessful response and the error
                // path; success was already logged in doOnNext.
                if (privacyChangeFailed.get() == true) {
                    logEditEvent(section, EventDataType.edit_privacy, navMethod, navFrom, 0)
                }
                // The progress dialog is dismissed only while the activity is resumed.
                if (flipboardActivity.isResumed) {
                    progressDialog.dismiss()
                }
            }
            .subscribe(SimpleObserver())
}

/**
 * Opens the owner's settings sheet. The delete entry passes the magazine's own target, so the
 * delete flow skips its lookup by remote id. The tap and "enter magazine_settings" events are
 * submitted as soon as the sheet is shown.
 */
fun showMagazineSettings(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(flipboardActivity)
    sheet.addActionItem(flipboardActivity.getString(R.string.magazine_editing_edit_title)) { showEditTitleDialog(flipboardActivity, section, magazine, navMethod, navFrom) }
    sheet.addActionItem(flipboardActivity.getString(titleEditDescription)) { showEditDescriptionDialog(flipboardActivity, section, magazine, navMethod, navFrom) }
    sheet.addActionItem(flipboardActivity.getString(R.string.magazine_menu_edit_contributors)) { ActivityIntents.openContributors(flipboardActivity, section.remoteId, navFrom) }
    sheet.addActionItem(flipboardActivity.getString(R.string.action_sheet_reset_cover)) { resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom) }
    sheet.addActionItem(flipboardActivity.getString(R.string.magazine_menu_privacy)) { showPrivacyToggle(flipboardActivity, section, magazine, navMethod, navFrom) }
    val title: String = flipboardActivity.getString(R.string.action_sheet_delete_section)
    sheet.addActionItem(title, StringUtils.format(flipboardActivity.getString(R.string.action_sheet_delete_section_format), section.displayTitle), titleColor = flipboardActivity.getThemeColor(R.attr.negativeColor)) { confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget) }
    sheet.show()
    SectionNavigation.submitEditTap(section, navFrom)
    UsageEvent.create(EventAction.enter, EventCategory.general)
            .set(CommonEventData.type, CommonEventData.magazine_settings)
            .set(CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * A favorite section gets a remove entry behind a confirm dialog; otherwise an add entry appears
 * only if the section allows adding. A section offers one of these at most.
 */
fun ActionSheet.addSectionMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, showDelete: Boolean = true) {
    if (FavoritesManager.isFavorite(section)) {
        val favoriteLabel = flipboardActivity.getString(R.string.action_sheet_remove_from_home)
        addActionItem(favoriteLabel, StringUtils.format(flipboardActivity.getString(R.string.action_sheet_remove_from_home_format), section.displayTitle), titleColor = flipboardActivity.getThemeColor(R.attr.negativeColor)) {
            val dialog = AlertDialogFragment()
            dialog.setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
            dialog.setPositiveText(R.string.remove_button)
            dialog.setNegativeText(R.string.cancel_button)
            dialog.setCallback(RemoveFromHomeListener(section, flipboardActivity, navMethod, navFrom))
            dialog.show(flipboardActivity, "remove_from_home")
        }
    } else if (section.meta.canAddToFlipboard) {
        // Adding to home goes through runWithLoading with "toc" as its source, so a full favorites
        // list leads to the favorites-full alert.
        addAction(R.string.action_sheet_add_to_home) { FavoritesManager.addFavorite(section, "toc").runWithLoading(flipboardActivity, "toc", section, EventDataType.add_to_home, navMethod, navFrom) }
    }
    // Delete appears when allowed and the section is a board or a magazine written by the current
    // user. Boards go to BoardActions; magazines go to confirmDeleteMagazine, which then finds the
    // target itself.
    if (showDelete && (section.isBoard() || FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.user.uid)) {
        val deleteLabel = flipboardActivity.getString(R.string.action_sheet_delete_section)
        addActionItem(deleteLabel, StringUtils.format(flipboardActivity.getString(R.string.action_sheet_delete_section_format), section.displayTitle), titleColor = flipboardActivity.getThemeColor(R.attr.negativeColor)) { if (section.isBoard()) BoardActions.confirmDeleteBoard(section, flipboardActivity, section.boardId, navMethod, navFrom) else confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom) }
    }
}

/**
 * The default target is looked up from the user's magazines by the section's remote id when the
 * function is called, and can be null.
 */
fun confirmDeleteMagazine(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, magazineTarget: String? = FlipboardManager.instance.user.findMagazineByRemoteId(section.remoteId)?.magazineTarget) {
    val dialog = AlertDialogFragment()
    dialog.setTitle(flipboardActivity.getString(R.string.delete_magazine_title))
    dialog.setMessage(StringUtils.format(flipboardActivity.getString(R.string.delete_magazine_message_format), section.displayTitle))
    dialog.setPositiveText(R.string.delete_button)
    dialog.setNegativeText(R.string.cancel_button)
    dialog.setCallback(object : DialogCallback() {
        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)
            // A missing or empty target ends the flow with the failure toast only; no request is
            // made.
            if (magazineTarget.isNullOrEmpty()) {
                showFailureToast(flipboardActivity)
            } else if (FavoritesManager.isFavorite(section)) {
                val progressDialog = ProgressDialog()
                progressDialog.setMessage(R.string.loading)
                progressDialog.show(flipboardActivity, " delete_magazine")
                FavoritesManager.removeFavorite(section, "profile")
                        .observeOnMainThread()
                        .subscribeOnIo()
                        .bindTo(flipboardActivity)
                        .doOnError {
                            logEditEvent(section, EventDataType.delete, navMethod, navFrom, 0)
                            showFailureToast(flipboardActivity)
                        }
                        .doOnNext {
                            logEditEvent(section, EventDataType.delete, navMethod, navFrom, 1)
                            SectionUtils.deleteMagazine(flipboardActivity, magazineTarget)
                        }
                        .doFinally { progressDialog.dismiss() }
                        .subscribe(SimpleObserver())
            } else {
                // A magazine that is not a favorite is deleted at once, and no edit event is
                // logged on this path.
                SectionUtils.deleteMagazine(flipboardActivity, magazineTarget)
            }
        }
    })
    dialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Edits the title on one capitalized line set with no suggestions. With the validator below, a
 * title is accepted only at 1 to 139 characters.
 */
fun showEditTitleDialog(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    val dialog = TextInputDialog()
    dialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
    dialog.setMaxLength(140)
    dialog.setMultiline(true)
    dialog.setText(magazine.title)
    dialog.validators.add(object : TextValidator("") {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            // Rejects empty text and any text of 140 or more characters; e.g. 139 characters pass
            // and 140 fail.
            return !(isEmpty || text.length >= 140)
        }
    })
    showEditDialog(dialog, flipboardActivity, magazine, section, R.string.edit_magazine_title, navMethod, navFrom)
}

/**
 * The description has no validator, so an empty description can be saved. The field is capped at
 * eight visible lines.
 */
fun showEditDescriptionDialog(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    val dialog = TextInputDialog()
    dialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    dialog.setMaxLines(8)
    dialog.setText(magazine.description)
    // Passing titleEditDescription is what makes showEditDialog save the text as the description.
    showEditDialog(dialog, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)
}

/**
 * Loads every board and emits the first one whose magazine list contains remoteId. Any error
 * becomes an empty Optional, so subscribers get a value and never onError.
 */
fun fetchTocSection(remoteId: String): Observable<FranchiseMeta<TocSection?>> {
    return FlipboardManager.instance.flapClient.api.getAllBoards()
            .observeOnMainThread()
            .subscribeOnIo()
            .map { response: BoardsResponse -> findSectionByRemoteId(remoteId, response) }
            .onErrorReturn { emptyOnError(it) }
}

/**
 * The labeled break stops both loops at the first match. For boards A with m1 and B with m2,
 * asking for m2 returns B; if nothing matches, the Optional holds null.
 */
private fun findSectionByRemoteId(remoteId: String, response: BoardsResponse): FranchiseMeta<TocSection?> {
    var found: TocSection? = null
    outer@ for (tocSection: TocSection in response.results) {
        if (tocSection.magazines.isNotEmpty()) {
            for (magazine: FeedSectionLink in tocSection.magazines) {
                if (Section.remoteIdsMatch(remoteId, magazine.remoteid)) {
                    found = tocSection
                    break@outer
                }
            }
        }
    }
    return FranchiseMeta(found)
}

/**
 * Every error, of any kind, gives the same empty result, so "no board" and "request failed" look
 * the same to callers.
 */
private fun emptyOnError(error: Throwable): FranchiseMeta<TocSection?> {
    return FranchiseMeta(null)
}

/**
 * Builds the event without submitting it, so callers can add fields first. number_items is the
 * user's magazine count at logging time, and tap_count carries the description length.
 */
fun createUsageEvent(type: String, success: Int, navFrom: String?, magazineId: String?, magazineName: String?, magazineDescriptionLength: Int?): UsageEvent {
    val usageEvent = UsageEvent.create(EventAction.create, EventCategory.magazine)
    usageEvent.set(CommonEventData.type, type)
    usageEvent.set(CommonEventData.magazine_id, magazineId)
    usageEvent.set(CommonEventData.magazine_name, magazineName)
    val numberOfMagazines = FlipboardManager.instance.user.magazines.size
    usageEvent.set(CommonEventData.number_items, numberOfMagazines)
    usageEvent.set(CommonEventData.success, success)
    usageEvent.set(CommonEventData.nav_from, navFrom)
    usageEvent.set(CommonEventData.tap_count, magazineDescriptionLength)
    return usageEvent
}
}
