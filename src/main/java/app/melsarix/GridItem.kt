/*
 * Models the rows of a grid list as headers, magazines or boards.
 */
package app.melsarix

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * Each subclass fixes viewType, so the adapter reads the row kind straight from the item.
 */
sealed class GridItem(val viewType: Int) {
    class HeaderItem(val title: String) : GridItem(VIEW_TYPE_HEADER)
    class MagazineItem(val magazine: Magazine) : GridItem(VIEW_TYPE_MAGAZINE)
    class BoardItem(val boardInfo: TocSection) : GridItem(VIEW_TYPE_BOARD)

    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_MAGAZINE = 1
        const val VIEW_TYPE_BOARD = 2
    }
}
