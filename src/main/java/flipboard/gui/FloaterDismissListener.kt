package flipboard.gui

/** Told when the user dismisses the floating ad placed at [position] in the feed. */
fun interface FloaterDismissListener {
    fun onFloaterDismissed(position: Int)
}
