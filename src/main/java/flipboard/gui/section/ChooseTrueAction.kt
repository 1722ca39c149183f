/*
 * Row click that passes true, then false, to the two-flag callback and ignores the holder.
 */
package flipboard.gui.section

import app.ads2.ActionListItemHolder

internal class ChooseTrueAction(val callback: (Boolean, Boolean) -> Unit) : (ActionListItemHolder) -> Unit {
    override fun invoke(holder: ActionListItemHolder) {
        callback(true, false)
    }
}
