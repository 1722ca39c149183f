package flipboard.gui

/** Function that returns false for every string.  */
internal object AlwaysFalseStringFunction : (String) -> Boolean {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    override fun invoke(s: String) = false
}
