/*
 * Marks the follow tab tip dismissed, ignoring the button text and index.
 */
package app.ads2

internal object MarkFollowTabTipDismissed : (String?, Int?) -> Unit {
    override fun invoke(buttonText: String?, which: Int?) {
        UserCommsManager.markDismissed("follow_tab_tip_id")
    }
}
