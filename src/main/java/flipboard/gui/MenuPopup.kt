/*
 * Builds an AppCompat PopupMenu anchored to a view and maps each added MenuItem to its click
 * handler, so the one menu listener set in init can look up and run the handler for whichever item
 * was clicked.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

/**
 * Helper for building a popup menu whose items each run a click handler.
 */
class MenuPopup(context: Context, anchor: View) {
    private val popupMenu = PopupMenu(context, anchor)
    private val menuHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener { menuItem -> dispatchItemClick(menuItem) }
    }

    /**
     * Returns true only when the clicked item has a handler, which marks the click as consumed.
     */
    private fun dispatchItemClick(menuItem: MenuItem): Boolean {
        val handler = menuHandlers[menuItem]
        handler?.invoke()
        return handler != null
    }

    fun addItemById(id: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        // The Int is passed to Menu.add as a string resource for the title, and that resolved
        // title is then copied into the content description.
        val menuItem = popupMenu.menu.add(id)
                .setEnabled(enabled)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        menuHandlers[menuItem] = clickHandler
    }

    fun addItemByTitle(title: String, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(title)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        menuHandlers[menuItem] = clickHandler
    }

    fun show() {
        popupMenu.show()
    }
}
