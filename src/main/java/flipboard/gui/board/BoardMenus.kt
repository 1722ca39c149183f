/*
 * Adds one overflow menu entry for each kind of section. Boards get an edit entry that opens the
 * board for the section. Magazines get an edit entry that opens the magazine menu with the
 * navigation method and origin. Each entry calls onItemClicked after its action runs.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import resources.R

/** Overflow menu entries for boards and magazines. */
object BoardMenus {
    fun addBoardItems(menu: MenuPopup, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData,
                      navFrom: String, onItemClicked: () -> Unit) {
        menu.addItemByTitle(activity.getString(R.string.edit_board)) {
            MagazineActions.openBoardForSection(activity, section)
            onItemClicked()
        }
    }

    fun addMagazineItems(menu: MenuPopup, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData,
                         navFrom: String, onItemClicked: () -> Unit) {
        menu.addItemByTitle(activity.getString(R.string.edit_magazine_title)) {
            MagazineActions.showMagazineMenu(activity, section, navMethod, navFrom)
            onItemClicked()
        }
    }
}
