/*
 * Row click that reports an item through FeedItemLessLikeThisOptions.reportItem, using offensive
 * for both string arguments; it has the same shape as the nsfw and objectionable report actions,
 * and only the strings differ.
 */
package flipboard.gui.section

import app.ads2.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class OffensiveReportAction(val activity: FlipboardActivity,
                                     val item: FeedItem,
                                     val section: Section,
                                     val source: String,
                                     val filter: UsageEvent.Filter?) : (ActionListItemHolder) -> Unit {
    override fun invoke(holder: ActionListItemHolder) {
        FeedItemLessLikeThisOptions.reportItem(activity, item, section, source, "offensive", "offensive", filter = filter)
    }
}
