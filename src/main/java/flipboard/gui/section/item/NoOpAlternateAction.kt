/*
 * No-op alternate action: invoking it does nothing.
 */
package flipboard.gui.section.item

internal object NoOpAlternateAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
