/*
 * Supplies the toolbar height in pixels, read from the dimension resource on every call.
 */
package flipboard.gui.actionbar

import res.R

/**
 * Returns Toolbar's height.
 */
internal class ToolbarHeight(private val toolbar: FLToolbar) : () -> Int {
    override operator fun invoke(): Int {
        return toolbar.resources.getDimensionPixelSize(R.dimen.toolbar_height)
    }
}
