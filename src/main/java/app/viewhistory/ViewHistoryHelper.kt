package app.viewhistory

import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.ads2.UserCommsManager
import app.ads2.findActivity
import app.android.util.getColorCompat
import app.res3.StringRes
import flipboard.gui.PopoverWindow
import flipboard.gui.section.SectionLauncher as SectionLinks
import flipboard.history.ViewHistoryDatabase
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A helper class with functionality to support view history features
 */
object ViewHistoryHelper {

    /** Id of the local section that lists the items the user has viewed. */
    private const val VIEW_HISTORY_SECTION_ID = "flipboard/viewhistory"

    /**
     * Clears the database and the shared prefs to indicate that the database is no longer populated. Fires usage event.
     */
    private fun onClearConfirmed(
        onClearCallback: () -> Unit,
        historyDatabase: ViewHistoryDatabase,
        di: DialogInterface,
        which: Int
    ) {
        // The callback runs on the dialog's click thread before the database is cleared in the
        // background.
        onClearCallback()
        FlipboardManager.instance.runInBackground {
            // The flag is reset only after the tables are cleared, so it never reads false while
            // rows remain.
            historyDatabase.clearAllTables()
            GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("view_history_has_items", false).apply()
        }
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history_confirmed)
        event.set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        event.submit()
    }

    /**
     * Creates a new [Section] for view history
     */
    fun getViewHistorySection(context: Context): Section {
        SectionLinks.fromSectionId(VIEW_HISTORY_SECTION_ID, null, context.getString(StringRes.view_history_section_title), null)
        return FlipboardManager.instance.currentUser.getSectionById(VIEW_HISTORY_SECTION_ID)
    }

    /**
     * Inserts a [ViewHistoryItem] for the given [FeedItem] into the database.
     * Updates shared prefs to indicate that the database is populated.
     */
    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // Runs off the caller's thread. If fromFeedItem returns null, nothing is inserted and the
        // flag is untouched. The flag is set only after the insert.
        GlobalScope.launch {
            val viewHistoryItem = ViewHistoryItem.fromFeedItem(item)
            viewHistoryItem?.let {
                ViewHistoryDatabase.getInstance().viewHistoryDao().insert(it)
                GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("view_history_has_items", true).apply()
            }
        }
    }

    /**
     * Function to dynamically retrieve the value of shouldShowHomeEdu.
     *
     * @return [Boolean] as to whether edu tooltip should be shown on Home
     */
    private fun shouldShowHomeEdu(): Boolean {
        // Home edu also requires the general edu conditions, so it never shows for an empty
        // history.
        return shouldShowEdu() && !GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_home_edu_seen", false)
    }

    /**
     * Function to dynamically retrieve the value shouldShowEdu.
     *
     * @return [Boolean] as to whether edu message should be shown for view history feature.
     */
    private fun shouldShowEdu(): Boolean {
        // Edu is eligible only once the history has items and the edu has not been marked seen.
        return !GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_edu_seen", false)
                && GlobalPrefs.getGlobalSharedPrefs().getBoolean("view_history_has_items", false)
    }

    /**
     * Displays a tooltip for the given [View], posted to the view's message queue
     */
    private fun showTooltip(view: View, textRes: Int, itemType: UsageEvent.ItemType) {
        // A mutable holder lets onDismiss, built before show(), read the time set just after
        // show(). It stays null if the popover is dismissed first, and then time_spent is left
        // out.
        val tooltipShownAtTime = Ref.ObjectRef<Long>()
        val context = view.context
        // Posting defers the popover to a later main-thread pass instead of showing it inside the
        // caller.
        view.post { displayTooltip(context, view, textRes, tooltipShownAtTime, itemType) }
    }

    private fun displayTooltip(
        context: Context,
        anchorView: View,
        textRes: Int,
        tooltipShownAtTime: Ref.ObjectRef<Long>,
        itemType: UsageEvent.ItemType
    ) {
        // Dismissal always marks home edu seen, including when the tooltip came from
        // showEduTooltip.
        val onDismiss = {
            markHomeEduSeen()
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
            event.set(UsageEvent.CommonEventData.item_type, itemType)
            tooltipShownAtTime.element?.let {
                event.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - it)
            }
            event.submit(false)
        }
        val popover = PopoverWindow(
            context = context,
            anchorView = anchorView,
            orientation = PopoverWindow.Orientation.VERTICAL,
            darkeningPaintColor = context.getColorCompat(android.R.color.transparent),
            hintText = textRes,
            useHintStyle = true,
            onDismissListener = onDismiss
        ).apply {
            isOutsideTouchable = true
            dismissOnOutsideTouch = true
        }
        popover.show()
        tooltipShownAtTime.element = System.currentTimeMillis()
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
        event.set(UsageEvent.CommonEventData.item_type, itemType)
        event.submit(false)
    }

    private fun markHomeEduSeen() {
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("view_history_home_edu_seen", true).apply()
    }

    private fun markEduSeen() {
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("view_history_edu_seen", true).apply()
    }

    /**
     * Shows a dialog for confirmation of clearing history - fires usage event
     * @see onClearConfirmed
     */
    fun showClearHistoryDialog(
        context: Context,
        historyDatabase: ViewHistoryDatabase,
        onClearCallback: () -> Unit
    ) {
        // This event fires when the dialog opens. Confirmation submits its own event in
        // onClearConfirmed.
        with (UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)) {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history)
            set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
            submit()
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.clear_view_history_title)
            .setMessage(StringRes.clear_view_history_content)
            .setNegativeButton(StringRes.clear_item_cancel, null)
            .setPositiveButton(StringRes.clear_view_history_delete){ di, which ->
                onClearConfirmed(onClearCallback, historyDatabase, di, which)
            }.show()
    }

    /**
     * Function to check for user comm API, and if the API is disabled, show designer tooltip.
     *
     * Returns whether tooltip was shown or not.
     */
    fun showHomeEduTooltip(anchorView: View): Boolean {
        // The return value means a tooltip was requested, not that it appeared. The user comm path
        // can still fail later through onError.
        return if (shouldShowHomeEdu()) {
            if (AppSettings.getInstance().disableUserCommsApi) {
                // In this path home edu is marked seen on dismiss. In the user comm path it is
                // marked seen on show.
                showTooltip(anchorView, StringRes.viewHistoryHomeTooltip, UsageEvent.ItemType.history_profile_tab_tooltip)
            } else {
                UserCommsManager.showUserComm(
                    anchorView.findActivity(),
                    "history_profile_tab_tooltip",
                    anchorView,
                    onError = {
                        with (GlobalPrefs.getGlobalSharedPrefs().edit()) {
                            // Both seen flags are cleared on error so the edu can be tried again
                            // later.
                            remove("view_history_edu_seen")
                            remove("view_history_home_edu_seen")
                            apply()
                        }
                    },
                    onShow = {
                        markHomeEduSeen()
                    }
                )
            }
            true
        } else {
            false
        }
    }

    /**
     * Function to check for user comm API, and if the API is disabled, show designer tooltip.
     */
    fun showEduTooltip(anchorView: View) {
        if (shouldShowEdu()) {
            if (AppSettings.getInstance().disableUserCommsApi) {
                showTooltip(anchorView, StringRes.viewHistoryEduInfo, itemType = UsageEvent.ItemType.history_tooltip)
                // Marked seen immediately, before the posted tooltip actually appears.
                markEduSeen()
            } else {
                UserCommsManager.showUserComm(
                    anchorView.findActivity(),
                    "history_tooltip",
                    anchorView,
                    onError = {
                        with (GlobalPrefs.getGlobalSharedPrefs().edit()) {
                            remove("view_history_edu_seen")
                            remove("view_history_home_edu_seen")
                            apply()
                        }
                    },
                    onShow = {
                        markEduSeen()
                    }
                )
            }
        }
    }

    /**
     * Gets the source name for convenience.
     */
    fun getSourceName(validItem: ValidItem<FeedItem>): String? {
        // The author section title is preferred over sourceDomain. The result is null when neither
        // is present.
        return ((validItem as? AuthorInterface)?.authorSectionLink?.title ?: validItem.sourceDomain)
    }

    /**
     * Gets the title of the item for convenience, with fallback to null if no title present.
     */
    fun getItemTitle(validItem: ValidItem<FeedItem>): String? {
        // Any other item type yields null.
        val titleString = when (validItem) {
            is PostItem -> validItem.title
            is VideoItem -> validItem.title
            is SectionLinkItem -> validItem.title
            else -> null
        }
        return titleString
    }
}
