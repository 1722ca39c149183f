package flipboard.util

import app.ads2.SocialHelper
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** Opens an email describing [item] in [section], with a screenshot of the current page attached. */
fun FlipboardActivity.reportBugWithScreenshot(item: FeedItem, section: Section) {
    val body = "item: ${item.id}<br>title: ${item.title}<br>url: ${item.sourceURL}<br>section: ${section.remoteId}"
    SocialHelper.shareByEmail(this, "Bug report: ${item.title ?: item.id}", body, SocialHelper.getScreenshotUri(this))
}
