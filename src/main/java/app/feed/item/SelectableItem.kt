package app.feed.item

/** A feed row that can be marked as selected. */
interface SelectableItem {
    fun isSelected(): Boolean
    fun setSelected(selected: Boolean)
}
