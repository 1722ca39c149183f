/*
 * Runs the item's accept button action, then marks a shared boolean flag to record that acceptance
 * happened.
 */
package app.ads2

import android.app.Activity
import flipboard.model.UserCommsItem
import kotlin.jvm.internal.Ref

internal class AcceptAction(
    private val activity: Activity,
    private val item: UserCommsItem,
    private val label: String,
    private val onAction: (String?, Int?) -> Unit,
    private val flag: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        UserCommsManager.runAction(activity, item.acceptButtonAction, label, -1, onAction)
        // Set only after runAction returns; readers holding the same BooleanRef, such as
        // LogDismissAction, pass this value when logging.
        flag.element = true
    }
}
