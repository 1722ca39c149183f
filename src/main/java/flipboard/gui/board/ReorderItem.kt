package flipboard.gui.board

import flipboard.service.Section

/** A row of the favorites reorder sheet: a section header, or a section that is on home ([isFavorite]) or hidden. */
sealed class ReorderItem {
    class HeaderItem(val titleRes: Int) : ReorderItem()

    class SectionItem(val section: Section, val isFavorite: Boolean) : ReorderItem()
}
