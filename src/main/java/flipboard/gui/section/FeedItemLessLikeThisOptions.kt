package flipboard.gui.section

import android.view.View
import app.ads2.ShareUtils
import app.ads2.bindToView
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import com.google.android.material.snackbar.Snackbar
import app.usage.UsageEvents
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent

/** The "less like this" and report choices offered for a feed item: flagging it to Flipboard and recording the feedback. */
object FeedItemLessLikeThisOptions {

    /** A topic of an item that the user may ask to see less of. */
    data class TopicItem(val remoteId: String, val title: String?)

    /** While [contentView] is attached, tells the user when an item was hidden or a source muted. */
    fun subscribeToItemActions(activity: FlipboardActivity, contentView: View) {
        FlipboardManager.instance.currentUser.feedEvents.events()
            .bindToView(contentView)
            .observeOnMainThread()
            .subscribe { event -> ShareUtils.showSnackbar(contentView, activity, event.eventCode, Snackbar.LENGTH_SHORT) }
    }

    /** Why [item] was shown to the user, as sent by the server, e.g. the section it came from. */
    fun getReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): String? =
        item.reason?.text ?: item.reason?.sectionLinks?.firstOrNull()?.title

    fun reportItem(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        source: String,
        flagType: String,
        reason: String,
        filter: UsageEvent.Filter? = null
    ) {
        FlipboardManager.instance.flapClient.api.flagItemDetailed(
            item.feedItemSocialId,
            item.sectionIdToReportWhenFlagged ?: section.remoteId,
            item.sourceURL,
            flagType
        ).subscribeOnIo().subscribe(EditionChangedEvent())
        logReportUsage(item, section, true, reason, source, filter)
        FlipboardManager.instance.currentUser.itemFeedbackEvents.post(User2.ItemFeedback(User2.ItemFeedbackType.FLAGGED_ITEM, item))
    }

    fun logReportUsage(item: FeedItem, section: Section, success: Boolean, reason: String, source: String, filter: UsageEvent.Filter?) {
        val event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, null)
        event[UsageEvent.CommonEventData.type] = reason
        event[UsageEvent.CommonEventData.success] = if (success) 1 else 0
        event[UsageEvent.CommonEventData.nav_from] = source
        filter?.let { event[UsageEvent.CommonEventData.filter] = it }
        event.submit()
    }

    fun submitShowLessUsage(
        item: FeedItem,
        section: Section,
        success: Boolean,
        reason: String,
        targetId: String?,
        source: String,
        filter: UsageEvent.Filter?
    ) {
        val event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, item, null)
        event[UsageEvent.CommonEventData.type] = reason
        event[UsageEvent.CommonEventData.success] = if (success) 1 else 0
        event[UsageEvent.CommonEventData.nav_from] = source
        targetId?.let { event[UsageEvent.CommonEventData.target_id] = it }
        filter?.let { event[UsageEvent.CommonEventData.filter] = it }
        event.submit()
    }
}
