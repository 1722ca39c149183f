package flipboard.gui.section

/**
 * Base type of the items in a section list; [viewType] tells which kind of item it is.
 */
sealed class SectionListItem2(val viewType: Int) {
}
