/*
 * Row click for reporting a paywalled item: it sends a paywall flag to the server on the IO
 * scheduler, records show-less usage under the paywall reason, and posts a REPORT_PAYWALL feedback
 * event for the item to the current user's feedback stream.
 */
package flipboard.gui.section

import app.ads2.ActionListItemHolder
import app.android.util.subscribeOnIo
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2 as UserSession2
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent

internal class PaywallReportAction(
        val item: FeedItem,
        val section: Section,
        val source: String,
        val filter: UsageEvent.Filter?) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        // Falls back to the current section when the item names no section to report
        FlipboardManager.instance.flapClient.api.flagItemDetailed(
            item.feedItemSocialId,
            item.sectionIdToReportWhenFlagged ?: section.remoteId,
            item.sourceURL,
            "paywall"
        ).subscribeOnIo().subscribe(
                EditionChangedEvent()
        )
        // These two steps run right after subscribing, without waiting for the flag request to
        // finish, so listeners see the report before the server replies.
        FeedItemLessLikeThisOptions.submitShowLessUsage(item, section, true, "paywall", null, source, filter)
        FlipboardManager.instance.currentUser.itemFeedbackEvents.post(UserSession2.ItemFeedback(UserSession2.ItemFeedbackType.REPORT_PAYWALL, item))
    }
}
