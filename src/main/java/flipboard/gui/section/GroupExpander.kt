package flipboard.gui.section

import flipboard.model.FeedItem

// Replaces a plain group by its child items and records the group itself
internal class GroupExpander(val groups: MutableList<FeedItem>) : (FeedItem) -> Sequence<FeedItem> {
    override fun invoke(item: FeedItem): Sequence<FeedItem> {
        // Storyboards and disco mods are groups but stay whole.
        return if (item.isGroup && !item.isStoryBoard && !item.isDiscoMod) {
            groups.add(item)
            // Children point back to their group before being emitted; a group without items
            // yields nothing.
            item.items?.forEach { it.parentGroup = item }
            item.items?.asSequence() ?: emptySequence()
        } else {
            sequenceOf(item)
        }
    }
}
