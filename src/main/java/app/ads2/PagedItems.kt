package app.ads2

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/** Leaves out the items already laid out on [pages]. */
fun Sequence<FeedItem>.withoutItemsIn(pages: List<Group>): Sequence<FeedItem> {
    val paged = pages.flatMapTo(HashSet()) { it.items }
    return filter { it !in paged }
}
