/*
 * Callback that hands each received item to the paginator, which inserts it after its current
 * position.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

internal class CreatePageAfterGroupReference(val paginator: SectionPaginator) : (FeedItem) -> Unit {
    override fun invoke(item: FeedItem) {
        paginator.insertItemAfterCurrent(item)
    }
}
