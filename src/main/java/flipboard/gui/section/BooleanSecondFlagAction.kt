/*
 * Forwards a checkbox value as the second flag and always clears the first.
 */
package flipboard.gui.section

internal class BooleanSecondFlagAction(val callback: (Boolean, Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        callback(false, isChecked)
    }
}
