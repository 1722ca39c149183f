/*
 * Decides whether a feed item's image may be saved. Both the item and its available image must
 * allow saving, a source URL must exist, and the URL's host must not equal any blacklisted domain.
 */
package app.ads2

import flipboard.model.FeedItem
import flipboard.service.AppSettings
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun FeedItem.canSaveImage(): Boolean {
    val image = availableImage
    val eligible = canSaveImage && image != null && image.canSaveImage
    val url = sourceURL ?: return false
    val host = url.toHttpUrlOrNull()?.host
    if (host != null) {
        val lowercase = host.toLowerCase().removePrefix("www.")
        for (pattern in AppSettings.getInstance().photoSaveDomainBlacklist) {
            // "www." is matched as a regular expression
            val domain = Regex("www.").replace(pattern, "")
            if (lowercase == domain) {
                return false
            }
        }
    }
    return eligible
}
