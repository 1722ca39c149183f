/*
 * Joins the item id with hashCode read unsigned, so -1 appends 4294967295.
 */
package flipboard.service

import flipboard.model.FeedItem

internal object FeedItemIdHashFormatter : Function1<FeedItem, CharSequence> {
    override fun invoke(item: FeedItem): CharSequence = "${item.id}${item.hashCode.toLong() and 0xffffffffL}"
}
