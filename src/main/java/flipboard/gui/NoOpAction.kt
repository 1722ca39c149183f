/*
 * A function object that does nothing when invoked.
 */
package flipboard.gui

private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
