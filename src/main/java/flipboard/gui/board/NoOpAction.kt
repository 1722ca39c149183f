package flipboard.gui.board

/**
 * A shared no-argument action whose invocation does nothing.
 */
object NoOpAction : (() -> Unit) {
    override fun invoke() {
    }
}
