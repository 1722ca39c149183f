/*
 * Two-flag callback that stores its first argument in one shared reference and its second in the
 * other, updating both on every call.
 */
package flipboard.gui.section

import java.util.concurrent.atomic.AtomicReference

internal class DualFlagSetter(private val source: AtomicReference<Boolean?>, private val target: AtomicReference<Boolean?>) : (Boolean, Boolean) -> Unit {
    override fun invoke(value1: Boolean, value2: Boolean) {
        source.set(value1)
        target.set(value2)
    }
}
