/*
 * Shows and tracks short user communications (tooltips, dialogs, educational sheets or full-screen
 * pages, toasts and snackbars) described by UserCommsItem records kept in an in-memory cache keyed
 * by id. Callers either pass an item directly or pass an id, which goes through loadAndNotify: it
 * serves a cached copy while refreshing it from the network client, then hands the item to
 * presentItem. presentItem picks a UI from the item's type and display style and logs an enter
 * event once it is shown. It also logs an exit event on dismissal, recording whether the accept
 * action ran. Accept actions go through handleAction, which opens URLs or marks sequence ids
 * dismissed and announces them on dismissalSubject. The methods that complete, dismiss or mark
 * items lock on the object that holds the shared cache, the dismissed-id set and the current
 * section.
 */
package app.ads2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import app.android.util.addToSet
import app.android.util.getColorCompat
import app.android.util.observeOnIo
import app.android.util.observeOnMainThread
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.PopoverWindow
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserCommsType
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import rx.ObserverAdapter
import events.Page
import io.reactivex.rxjava3.core.Observable

/**
 * A single process-wide instance, so every caller shares the cache, callbacks, dismissed set and
 * section below.
 */
object UserCommsManager {
    /**
     * Items by id, filled by loadEdus, loadCachedItems and every fetch, and read by
     * completeUserComm and dismissUserComm to log exits. A later write for the same id replaces
     * the earlier item.
     */
    private val cachedItems = mutableMapOf<String, UserCommsItem>()
    /**
     * Per-id callbacks for full-screen EDU pages, registered when presentItem starts the page and
     * invoked by completeUserComm. No method here removes entries, so a later registration for the
     * same id replaces the earlier one.
     */
    private val actionCallbacks = mutableMapOf<String, ((FlipboardActivity, String?) -> Unit)?>()
    /**
     * Ids added by markDismissed. presentItem removes an item's id before showing it, and several
     * show* tips require their id to be present.
     */
    private val dismissedIds = mutableSetOf<String>()
    /**
     * Receives each id the first time markDismissed adds it to the set.
     */
    val dismissalSubject = Page<String>()
    /**
     * Set by setSection or by the add-magazine and check-it-out tips. Its title fills the topic
     * tip templates.
     */
    private var currentSection: Section? = null

    /**
     * Stores every item of a response under its own id, overwriting earlier entries with the same
     * id.
     */
    private fun cacheResults(result: UserCommsResponse) {
        result.results.forEach { item ->
            cachedItems[item.id] = item
        }
    }

    private fun removeDismissed(id: String) {
        // Locks on the object, the same monitor the @Synchronized methods use, so a removal can't
        // interleave with markDismissed.
        synchronized(this) {
            dismissedIds.remove(id)
        }
    }

    /**
     * Builds an enter event from the item's type, optional display style and id. The display style
     * key is left out when the item has none.
     */
    internal fun logEnterUsage(userCommsItem: UserCommsItem) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
            userCommsItem.displayStyleType?.let {
                set(UsageEvent.CommonEventData.display_style, it.toString())
            }
            set(UsageEvent.CommonEventData.item_type, userCommsItem.id)
            submit()
        }
    }

    /**
     * Builds the exit event with the same fields as logEnterUsage, adds the accept target only
     * when actionTaken is true and the page number only when one is given, then lets the caller
     * rewrite the event before it is submitted.
     */
    fun logExitUsage(
        userCommsItem: UserCommsItem,
        actionTaken: Boolean,
        pagesSeen: Int? = null,
        modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent)? = null
    ) {
        var exitUsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
            userCommsItem.displayStyleType?.let {
                set(UsageEvent.CommonEventData.display_style, it.toString())
            }
            set(UsageEvent.CommonEventData.item_type, userCommsItem.id)
            if (actionTaken) {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
            }

            pagesSeen?.let { set(UsageEvent.CommonEventData.page_num, it) }
        }
        // With a modifier, its return value is what gets submitted, whether that is the same event
        // or a new one. Without one, the built event is sent unchanged.
        exitUsageEvent = modifyExitUsageEvent?.invoke(exitUsageEvent, actionTaken) ?: exitUsageEvent
        exitUsageEvent.submit()
    }

    /**
     * Alias of logExitUsage, with tagEvent as the exit modifier.
     */
    internal fun logUsageEvent(item: UserCommsItem, actionTaken: Boolean, pagesSeen: Int? = null, tagEvent: ((UsageEvent, Boolean) -> UsageEvent)? = null) =
        logExitUsage(item, actionTaken, pagesSeen, tagEvent)

    /**
     * Internal entry to handleAction for callers that need the same URL and sequence handling.
     */
    internal fun runAction(activity: Activity, action: UserCommsAction?, deepLink: String? = null, which: Int? = null, onAction: ((String?, Int?) -> Unit)? = null) =
        handleAction(activity, action, deepLink, which, onAction)

    /**
     * Fills the cache from UserCommsItems.buildUserComms only when it is empty. Once loadEdus or
     * any fetch has stored even one item, this does nothing.
     */
    internal fun loadCachedItems(context: Context) {
        if (cachedItems.isEmpty()) {
            cachedItems.putAll(UserCommsItems.buildUserComms(context))
        }
    }

    /**
     * Shows one item and wires up its usage logging. deepLink, title and message default to the
     * item's own values and can be overridden, for example to pass a formatted title. The UI
     * listeners capture actionTaken: accept handlers set it and dismiss listeners read it when
     * logging the exit, so an accept followed by a dismissal logs the accept target. A type with
     * no branch shows nothing, and items missing required parts are reported to CrashReporter
     * instead of shown.
     */
    fun presentItem(
        item: UserCommsItem,
        activity: Activity,
        anchorView: View? = null,
        deepLink: String? = item.acceptButtonAction?.value,
        title: String? = item.title,
        message: CharSequence? = item.description,
        clickAction: ((String?, Int?) -> Unit)? = null,
        onShow: (() -> Unit)? = null,
        openEduModalCallback: ((FlipboardActivity, String?) -> Unit)? = null,
        dismissUsageCallback: ((UsageEvent, Boolean) -> UsageEvent)? = null
    ) {
        // Clears the id from the dismissed set before showing, so a later markDismissed for this
        // id posts to dismissalSubject again.
        removeDismissed(item.id)

        var actionTaken = false
        when (item.type) {
            UserCommsType.TOOLTIP -> {
                if (anchorView != null && title != null) {
                    val popover =
                        PopoverWindow(
                            context = activity,
                            anchorView = anchorView,
                            orientation = item.orientation,
                            darkeningPaintColor = activity.getColorCompat(android.R.color.transparent),
                            hintText = title,
                            closeText = if (item.acceptButtonAction != null) {
                                item.acceptButtonTitle
                            } else {
                                item.closeButtonTitle.orEmpty()
                            },
                            useHintStyle = item.displayStyleType === UserCommsDisplayType.HINT,
                            onDismissListener = {
                                FlipboardManager.instance.postFunction { logExitUsage(item, actionTaken, null, dismissUsageCallback) }
                            },
                            onAnchorClick = {
                                actionTaken = true
                                handleAction(activity, item.acceptButtonAction, deepLink, null, clickAction)
                            }
                        )
                    // Outside touches dismiss the popover, which logs the exit through
                    // onDismissListener. Tapping the anchor sets actionTaken before handleAction,
                    // so that exit records the accept.
                    popover.isOutsideTouchable = true
                    popover.dismissOnOutsideTouch = true
                    // Showing, onShow and the enter log are deferred together through
                    // postFunction, as the exit log on dismissal is.
                    FlipboardManager.instance.postFunction {
                        popover.show()
                        onShow?.invoke()
                        logEnterUsage(item)
                    }
                } else {
                    CrashReporter.recordException(IllegalStateException("Tried to show a tooltip without an anchor view or a title: " + item.id))
                }
            }
            UserCommsType.DIALOG -> {
                if (title != null) {
                    // A dialog needs a title, but its message may be null. The close button has no
                    // listener, so it only dismisses, and the exit is logged with actionTaken
                    // still false.
                    MaterialAlertDialogBuilder(activity)
                        .setUpperTitle(title)
                        .setMessage(message)
                        .setPositiveButton(item.acceptButtonTitle) { _, which ->
                            handleAction(activity, item.acceptButtonAction, deepLink, which, clickAction)
                            // The positive button handler runs before the dialog dismisses, so the
                            // dismiss listener's exit log sees this value.
                            actionTaken = true
                        }
                        .setNegativeButton(item.closeButtonTitle, null)
                        .setOnDismissListener {
                            logExitUsage(item, actionTaken, null, dismissUsageCallback)
                        }.show().also {
                            onShow?.invoke()
                            logEnterUsage(item)
                            // Lets links in the dialog message be clicked
                            it.findViewById<View?>(android.R.id.message).let {
                                if (it is TextView) {
                                    it.movementMethod = LinkMovementMethod.getInstance()
                                }
                            }
                        }
                } else {
                    CrashReporter.recordException(IllegalStateException("Tried to show a dialog without a title: " + item.id))
                }
            }
            UserCommsType.EDU -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.SLIDE_UP_SHEET -> {
                        // The secondary button is added only for a non-empty close title, and the
                        // primary only when there is both an accept title and an accept action.
                        // Each run block otherwise returns the dialog unchanged, keeping the
                        // builder chain intact.
                        ActionDialog
                            .create(activity, title.orEmpty(), message)
                            .setOnDismiss {
                                logExitUsage(item, actionTaken, null, dismissUsageCallback)
                            }
                            .run {
                                if (!item.closeButtonTitle.isNullOrEmpty()) {
                                    setSecondaryAction(item.closeButtonTitle)
                                } else {
                                    this
                                }
                            }
                            .run {
                                if (!item.acceptButtonTitle.isNullOrEmpty() && item.acceptButtonAction != null) {
                                    setPrimaryAction(item.acceptButtonTitle) {
                                        // Passes BUTTON_POSITIVE as which, the same value a
                                        // dialog's positive button reports to callbacks.
                                        handleAction(activity, item.acceptButtonAction, deepLink, DialogInterface.BUTTON_POSITIVE, clickAction)
                                        actionTaken = true
                                    }
                                } else {
                                    this
                                }
                            }.show()
                        // onShow and the enter log run right after show() is called on the sheet.
                        onShow?.invoke()
                        logEnterUsage(item)
                    }
                    UserCommsDisplayType.FULL_SCREEN -> {
                        // The callback is kept so that completeUserComm can call it for this id.
                        // This branch sets no dismiss listener, so exits for it are logged only
                        // through completeUserComm or dismissUserComm.
                        openEduModalCallback?.let { actionCallbacks[item.id] = it }
                        // Only the first page, if any, is passed to the activity, along with the
                        // id and the accept title.
                        EduFullScreenActivity.start(
                            activity,
                            item.id,
                            item.pages?.firstOrNull(),
                            android.R.drawable.screen_background_light_transparent,
                            item.acceptButtonTitle.orEmpty()
                        )
                        onShow?.invoke()
                        logEnterUsage(item)
                    }
                    else -> CrashReporter.recordException(IllegalStateException("Given display style not supported: " + item.displayStyleType))
                }
            }
            UserCommsType.DIRECT_RESPONSE -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.TOAST -> {
                        // The toast shows only the title and has no dismiss hook, so only an enter
                        // event is logged.
                        Toast.makeText(activity, title, Toast.LENGTH_LONG).show()
                        logEnterUsage(item)
                    }
                    UserCommsDisplayType.SNACKBAR -> {
                        if (title.isNullOrEmpty() || anchorView == null) {
                            CrashReporter.recordException(IllegalStateException("Tried to show a snackbar without an anchor view or a title: " + item.id))
                        } else {
                            // item.duration is passed straight through as the Snackbar duration.
                            val snackbar = Snackbar.make(anchorView, title, item.duration)
                            snackbar
                                .setAction(item.acceptButtonTitle) {
                                    // A fixed -3 is reported as which for the snackbar action,
                                    // unlike the BUTTON_POSITIVE the sheet passes.
                                    handleAction(activity, item.acceptButtonAction, deepLink, -3, clickAction)
                                    actionTaken = true
                                }
                                .addCallback(
                                    object : Snackbar.Callback() {
                                        // Runs for every dismissal event code, so each snackbar
                                        // that is shown logs an exit.
                                        override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                            logExitUsage(item, actionTaken, null, dismissUsageCallback)
                                        }
                                    }
                                )
                                .show()
                            onShow?.invoke()
                            logEnterUsage(item)
                        }
                    }
                    else -> CrashReporter.recordException(IllegalStateException("Given display style ${item.displayStyleType} not supported for ${item.id}"))
                }
            }
            else -> {
            }
        }
    }

    /**
     * Section shared with the tip methods. While it is null, the topic tips return early.
     */
    fun getSection(): Section? = currentSection

    fun setSection(section: Section?) {
        currentSection = section
    }

    /**
     * A null arg becomes an empty string before formatting.
     */
    fun formatMessage(messageTemplate: String?, arg: String?): String? = formatTemplate(messageTemplate, arg.orEmpty())

    /**
     * Returns null for a null or empty template. Otherwise arg fills the template's specifier, so
     * "Added %s" with "Tech" gives "Added Tech".
     */
    private fun formatTemplate(messageTemplate: String?, arg: String): String? {
        if (messageTemplate.isNullOrEmpty()) {
            return null
        }
        return String.format(messageTemplate, arg)
    }

    /**
     * A cached item is returned at once while a background fetch refreshes the cache for next
     * time. That refreshed result is not delivered to this caller. Without a cached copy, the
     * caller waits for the fetch.
     */
    private fun loadUserComm(userCommsId: String): Observable<UserCommsItem> {
        val cached = cachedItems[userCommsId]
        if (cached != null) {
            val observable = Observable.just(cached)
            // Refresh the cached copy in the background
            fetchUserComm(userCommsId).subscribe(ObserverAdapter())
            return observable
        }
        return fetchUserComm(userCommsId)
    }

    /**
     * Each fetched item is cached under the requested id, which may differ from the item's own id,
     * before it reaches subscribers.
     */
    private fun fetchUserComm(userCommsId: String): Observable<UserCommsItem> {
        return FlipboardManager.instance.flapClient.fetchUserComms(userCommsId)
            .observeOnIo()
            .doOnNext { item: UserCommsItem -> cacheItem(userCommsId, item) }
    }

    private fun cacheItem(userCommsId: String, item: UserCommsItem) {
        cachedItems[userCommsId] = item
    }

    /**
     * Opens the deep link of a URL action or queues the next item of a sequence, then notifies the callback.
     */
    private fun handleAction(
        activity: Activity,
        action: UserCommsAction?,
        deepLink: String? = null,
        which: Int? = null,
        actionCallback: ((String?, Int?) -> Unit)? = null
    ) {
        // A null action or any other type goes straight to the callback.
        when (action?.type) {
            // A sequence action's value is the id to mark dismissed, which announces it on
            // dismissalSubject.
            UserCommsActionType.SEQUENCE -> markDismissed(action.value)
            UserCommsActionType.URL -> {
                // A URL action opens deepLink, not the action's own value. With no deep link,
                // nothing is opened.
                if (deepLink != null) {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        // navFrom is set to snackbar whichever UI raised the action.
                        val uri = Uri.parse(deepLink).buildUpon()
                            .appendQueryParameter("navFrom", "snackbar")
                            .build()
                        data = uri
                    }
                    activity.startActivity(intent)
                }
            }

            else -> {}
        }

        // The callback runs after any navigation or marking, with the action's value (null when
        // there is no action) and the which code.
        actionCallback?.invoke(action?.value, which)
    }

    /**
     * Loads by id and passes the item, after observeOnMainThread, to onItemCallback, or the error
     * to onError. The subscription is made here, so calling this starts the load. For a cached
     * item, only the cached copy reaches the callback.
     */
    private fun loadAndNotify(userCommsId: String, onError: ((Throwable) -> Unit)? = null, onItemCallback: (UserCommsItem) -> Unit) {
        loadUserComm(userCommsId).observeOnMainThread()
            .doOnNext { invokeItemCallback(onItemCallback, it) }
            .doOnError { invokeErrorCallback(onError, it) }
            .subscribe(ObserverAdapter())
    }

    /**
     * Errors are dropped when no handler is given.
     */
    private fun invokeErrorCallback(onError: ((Throwable) -> Unit)?, throwable: Throwable) {
        onError?.invoke(throwable)
    }

    private fun invokeItemCallback(onItemCallback: (UserCommsItem) -> Unit, userCommsItem: UserCommsItem) {
        onItemCallback.invoke(userCommsItem)
    }

    /**
     * Logs an accepted exit if the item is cached, then runs any full-screen callback registered
     * for the id. Each step is skipped on its own when its entry is missing.
     */
    @Synchronized
    fun completeUserComm(
        userCommId: String,
        callingActivity: FlipboardActivity,
        closeButtonAction: String?,
    ) {
        val userCommItem = cachedItems[userCommId]
        if (userCommItem != null) {
            logExitUsage(userCommItem, true)
        }
        val action = actionCallbacks[userCommId]
        action?.invoke(callingActivity, closeButtonAction)
    }

    /**
     * Logs a non-accepted exit only for an item in the cache. Unknown ids do nothing.
     */
    @Synchronized
    fun dismissUserComm(userCommId: String) {
        val userCommItem = cachedItems[userCommId]
        if (userCommItem != null) {
            logExitUsage(userCommItem, false)
        }
    }

    /**
     * Null or already present ids are ignored, so dismissalSubject gets each id once until
     * presentItem clears it.
     */
    @Synchronized
    fun markDismissed(id: String?) {
        if (id != null && !dismissedIds.contains(id)) {
            dismissedIds.addToSet(id)
            dismissalSubject.post(id)
        }
    }

    fun loadEdus() {
        // Skipped entirely when the settings disable the user comms API. Otherwise the response
        // items are cached when they arrive.
        if (!AppSettings.current().disableUserCommsApi) {
            FlipboardManager.instance.flapClient.api.eduInfo
                    .observeOnIo()
                    .doOnNext { cacheResults(it) }
                    .subscribe(ObserverAdapter())
        }
    }

    /**
     * Loads the fixed like-feedback item and presents it anchored to anchorView.
     */
    fun showLikeFeedbackTip(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        loadAndNotify("like_feedback_snackbar") { item ->
            presentItem(item, activity, anchorView)
        }
    }

    fun showTopicAddedPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        // Returns without loading when there is no current section, or its title is null or blank.
        val selectedTopicName = currentSection?.displayTitle.takeIf { !it.isNullOrBlank() } ?: return
        // Loads the tip only when the given section has the current section's dbId and the tip id
        // is already in the dismissed set.
        if (currentSection?.dbId == section.dbId && dismissedIds.contains("topic_added_personalize_tip")) {
            loadAndNotify("topic_added_personalize_tip") { item ->
                presentItem(item, activity, personalizeButtonView)
            }
        }
    }

    fun showTopicAddedToHomeTip(activity: FlipboardActivity, sectionView: View) {
        // Returns without loading when there is no current section, or its title is null or blank.
        val selectedTopicName = currentSection?.displayTitle.takeIf { !it.isNullOrBlank() } ?: return
        // Requires the tip id in the dismissed set. The title template is filled with the current
        // section's title as it stands when the item arrives.
        if (dismissedIds.contains("topic_added_to_home_tip")) {
            loadAndNotify("topic_added_to_home_tip") { item ->
                presentItem(
                    item,
                    activity,
                    sectionView,
                    title = formatTemplate(item.title, currentSection?.displayTitle.orEmpty())
                )
            }
        }
    }

    fun showAddMagazineTip(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Does nothing when the section has no title. The current section is replaced only once
        // the item arrives.
        val selectedTopicName = followedTopicSection.displayTitle ?: return
        loadAndNotify("add_magazine_to_home") { item ->
            currentSection = followedTopicSection
            presentItem(item, activity, title = formatTemplate(item.title, selectedTopicName))
        }
    }

    fun showTopicAddedCheckItOut(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Skips loading once UserCommSeenStore reports the id as seen. The section is stored
        // before presenting, so later topic tips read its title.
        if (!UserCommSeenStore.hasSeen("topic_added_to_home_check_it_out")) {
            loadAndNotify("topic_added_to_home_check_it_out") { item ->
                currentSection = followedTopicSection
                presentItem(
                    item,
                    activity,
                    title = formatTemplate(item.title, followedTopicSection.displayTitle.orEmpty())
                )
            }
        }
    }

    fun showPersonalizeTip(activity: FlipboardActivity, sectionActionButton: View) {
        // Requires the id in the dismissed set and not yet seen. Presenting the item is left to
        // PersonalizeItemShowAction.
        if (dismissedIds.contains("personalize_for_you") &&
            !UserCommSeenStore.hasSeen("personalize_for_you")
        ) {
            loadAndNotify("personalize_for_you", onItemCallback = PersonalizeItemShowAction(activity, sectionActionButton))
        }
    }

    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(activity: FlipboardActivity, onAction: ((String?, Int?) -> Unit)?) {
        // The caller's onAction receives the accept action's value and which code through
        // handleAction.
        loadAndNotify("toxic_warning_dialog") { item ->
            presentItem(item, activity, clickAction = onAction)
        }
    }

    /**
     * Forwards to presentItem by position: onAccept becomes the deep link, description the
     * message, onAction the click action, onDismissed the onShow callback, onOpenPage the
     * full-screen callback and tagEvent the exit modifier.
     */
    fun showUserComm(
        comm: UserCommsItem,
        activity: Activity,
        anchorView: View? = null,
        title: String? = comm.title,
        description: CharSequence? = comm.description,
        onAccept: String? = comm.acceptButtonAction?.value,
        onAction: ((String?, Int?) -> Unit)? = null,
        onDismissed: (() -> Unit)? = null,
        onOpenPage: ((FlipboardActivity, String?) -> Unit)? = null,
        tagEvent: ((UsageEvent, Boolean) -> UsageEvent)? = null
    ) = presentItem(comm, activity, anchorView, onAccept, title, description, onAction, onDismissed, onOpenPage, tagEvent)

    /**
     * Loads the item by id and presents it with its own title, message and deep link. Load errors
     * go to onError.
     */
    fun showUserComm(
        activity: Activity,
        userCommId: String,
        anchorView: View? = null,
        clickAction: ((String?, Int?) -> Unit)? = null,
        openEduModalCallback: ((FlipboardActivity, String?) -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
        onShow: (() -> Unit)? = null
    ) {
        loadAndNotify(userCommId, onError) { item ->
            presentItem(
                item,
                activity,
                anchorView,
                clickAction = clickAction,
                onShow = onShow,
                openEduModalCallback = openEduModalCallback
            )
        }
    }
}
