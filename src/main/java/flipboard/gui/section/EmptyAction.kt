package flipboard.gui.section

/**
 * An action that does nothing.
 */
private object EmptyAction : () -> Unit {
    /**
     * Does nothing, so this object can be passed wherever a no-argument callback is expected.
     */
    override fun invoke() {
    }
}
