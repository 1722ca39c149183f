/*
 * Closes the popover, runs the optional dismissal callback, then logs entry usage for the item, in
 * that order.
 */
package app.ads2

import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsItem

internal class DismissAction(
    private val popover: PopoverWindow,
    private val onDismissed: (() -> Unit)?,
    private val item: UserCommsItem
) : () -> Unit {
    override fun invoke() {
        popover.dismiss()
        // Skipped when no callback was given.
        onDismissed?.invoke()
        UserCommsManager.logEnterUsage(item)
    }
}
