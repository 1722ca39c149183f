package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.o0_2
import androidx.core.view.m_2

/**
 * Helper for building a popup menu whose items each run a click handler.
 */
class MenuPopup(context: Context, anchor: View) {
    private val popupMenu = o0_2(context, anchor)
    private val menuHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        popupMenu.b { menuItem -> dispatchItemClick(menuItem) }
    }

    private fun dispatchItemClick(menuItem: MenuItem): Boolean {
        val handler = menuHandlers[menuItem]
        handler?.invoke()
        return handler != null
    }

    fun addItemById(id: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        val menuItem = popupMenu.a().add(id)
                .setEnabled(enabled)
        m_2.g(menuItem, menuItem.title)
        menuHandlers[menuItem] = clickHandler
    }

    fun addItemByTitle(title: String, clickHandler: () -> Unit) {
        val menuItem = popupMenu.a().add(title)
        m_2.g(menuItem, menuItem.title)
        menuHandlers[menuItem] = clickHandler
    }

    fun show() {
        popupMenu.c()
    }
}
