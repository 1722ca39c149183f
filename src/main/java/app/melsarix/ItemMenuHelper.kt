package app.melsarix

import app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Overflow-menu entries and placeholder backgrounds for the tiles of the magazine and board grid. */
object ItemMenuHelper {
    private val placeholderDrawables = intArrayOf(R.drawable.tile_background, R.drawable.empty_tile, R.drawable.section_item_placeholder)

    /** Placeholder drawables shown, in turn by position, while a tile's image loads. */
    fun getColors(): IntArray = placeholderDrawables

    fun show(
        menu: MenuPopup,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        isSearchResult: Boolean = false
    ) = MelsaRixActions.showSectionMenu(menu, activity, section, navMethod, navFrom, isSearchResult)
}
