/*
 * Returns the item's title with HTML stripped, or null when the title is null.
 */
package flipboard.model

import app.android.util.WebUtils

internal class FeedItemStrippedTitleClosure2(private val feedItem: FeedItem) : () -> String? {
    override fun invoke(): String? {
        val result = feedItem.title?.let { WebUtils.stripHtml(it) }
        return result
    }
}
