/*
 * No-op action whose invoke does nothing and returns Unit.
 */
package flipboard.gui.section.item

internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
