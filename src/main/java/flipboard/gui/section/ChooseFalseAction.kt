/*
 * Row click that passes false, then true, to the two-flag callback and ignores the holder.
 */
package flipboard.gui.section

import app.ads2.ActionListItemHolder

internal class ChooseFalseAction(val callback: (Boolean, Boolean) -> Unit) : (ActionListItemHolder) -> Unit {
    override fun invoke(holder: ActionListItemHolder) {
        callback(false, true)
    }
}
