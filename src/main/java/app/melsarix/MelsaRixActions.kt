/*
 * Adds entries to a section's popup menu, and each entry runs its action only when tapped. Home
 * membership comes from FavoritesManager and ownership from the current user's magazines. Both are
 * checked when the menu is built, not when an entry is tapped.
 */
package app.melsarix

import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import flipboard.gui.board.BoardActions
import flipboard.gui.board.MagazineActions
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R

/** Menu entries for a section tile: add it to or remove it from home, and delete the user's own board or magazine. */
object MelsaRixActions {
    fun showSectionMenu(
        menu: MenuPopup,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        isSearchResult: Boolean
    ) {
        // At most one home entry is added: remove if the section is already a favourite, otherwise
        // add, and add only when the section's meta allows it.
        if (FavoritesManager.isFavorite(section)) {
            menu.addItemById(R.string.action_sheet_remove_from_home) {
                // The favourites change is run through runWithLoading, which also gets the usage
                // event type and navigation data for this action.
                MagazineActions.runWithLoading(FavoritesManager.removeFavorite(section, navFrom), activity, navFrom, section,
                    UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
            }
        } else if (section.meta.canAddToFlipboard) {
            menu.addItemById(R.string.action_sheet_add_to_home) {
                MagazineActions.runWithLoading(FavoritesManager.addFavorite(section, navFrom), activity, navFrom, section,
                    UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
            }
        }
        val user = FlipboardManager.instance.user
        // True when the user's magazine with this section's target has an author whose userid
        // equals the user's uid.
        val ownMagazine = user.findMagazineByTarget(section.meta.magazineTarget)?.author?.userid == user.uid
        // Delete is never offered for search results; outside search, any board qualifies, but a
        // magazine qualifies only when the user owns it.
        if (!isSearchResult && (section.isBoard() || ownMagazine)) {
            menu.addItemById(R.string.action_sheet_delete_section) {
                // The kind of section decides which confirmation runs; boards are deleted by their
                // boardId.
                if (section.isBoard()) {
                    BoardActions.confirmDeleteBoard(section, activity, section.boardId, navMethod, navFrom)
                } else {
                    MagazineActions.confirmDeleteMagazine(activity, section, navMethod, navFrom)
                }
            }
        }
    }
}
