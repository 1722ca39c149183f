package experiments

/** The NGL experiment (725): the treatments a debug build may force in place of the assigned group, keyed by group id. */
object NglTest {
    /**
     * A linked map keeps the options in this order when they are listed.
     */
    val overrideOptions: Map<String, String> = linkedMapOf(
        "0" to "No Override",
        "1" to "Control (flipping feed)",
        "2" to "Treatment (scrolling feed)"
    )
}
