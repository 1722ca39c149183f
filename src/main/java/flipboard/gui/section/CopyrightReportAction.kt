package flipboard.gui.section

import app.ads2.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import app.res3.StringRes

internal class CopyrightReportAction(val item: FeedItem, val section: Section, val source: String, val filter: UsageEvent.Filter?, val activity: FlipboardActivity) : (ActionListItemHolder) -> Unit {
    override fun invoke(holder: ActionListItemHolder) {
        // Usage is logged before navigation, so the report is already counted if opening the page
        // throws.
        FeedItemLessLikeThisOptions.logReportUsage(item, section, true, "infringe_copyright", source, filter)
        ActivityIntents.openUrl(activity,
                activity.getString(StringRes.report_copyright_title),
                ServiceConfig.get().copyrightUrl, source)
    }
}
