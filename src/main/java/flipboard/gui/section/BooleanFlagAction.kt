/*
 * Forwards a checkbox value as the first flag and always clears the second.
 */
package flipboard.gui.section

internal class BooleanFlagAction(val callback: (Boolean, Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        callback(isChecked, false)
    }
}
