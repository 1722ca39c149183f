/*
 * Returns the item's text with HTML stripped, or null when the text is null.
 */
package flipboard.model

import app.android.util.WebUtils

internal class FeedItemPlainTextClosure2(private val feedItem: FeedItem) : () -> String? {
    override fun invoke(): String? {
        val result = feedItem.text?.let { WebUtils.stripHtml(it) }
        return result
    }
}
