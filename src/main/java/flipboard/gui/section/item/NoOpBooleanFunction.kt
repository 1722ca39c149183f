/*
 * No-op callback that takes a Boolean and ignores it.
 */
package flipboard.gui.section.item

internal object NoOpBooleanFunction : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // no-op
    }
}
