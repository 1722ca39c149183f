package events

/** App-wide events (such as [SignOutEvent]) that are not tied to one user or section. */
object AppEvents {
    private val bus = EventBus<Any>()

    @JvmStatic
    fun getBus(): EventBus<Any> = bus
}
