/*
 * Shows a user comm whose description is the community guidelines message, rendered from HTML with
 * the current guidelines URL inserted. Page opening goes to the supplied callback, and
 * UsageTargetSetter tags the logged event.
 */
package app.ads2

import android.text.Html
import app.res3.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem
import flipboard.service.AppSettings

internal class GuidelinesAction(
    private val activity: FlipboardActivity,
    private val openPage: (String?, Int?) -> Unit
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        // The URL is substituted into the string resource before HTML parsing, so markup in the
        // resource becomes styled text.
        val message = Html.fromHtml(
            activity.getString(
                StringRes.community_guidelines_message_html,
                AppSettings.current().communityGuidelinesURLString
            )
        )
        UserCommsManager.showUserComm(
            comm = item,
            activity = activity,
            description = message,
            onAction = openPage,
            tagEvent = UsageTargetSetter
        )
    }
}
