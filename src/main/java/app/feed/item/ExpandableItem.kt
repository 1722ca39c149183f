package app.feed.item

/** A feed row that can be expanded to show more of its group. */
interface ExpandableItem {
    val isExpanded: Boolean
}
