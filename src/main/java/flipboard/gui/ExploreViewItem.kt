package flipboard.gui

import flipboard.model.ContentDrawerListItem

/** A titled group of [ContentDrawerListItem]s. */
internal data class ExploreViewItem(
        val title: String,
        val groupId: String,
        val itemList: List<ContentDrawerListItem>
)
