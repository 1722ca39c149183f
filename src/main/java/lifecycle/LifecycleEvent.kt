package lifecycle

/**
 * Lifecycle events that activities and fragments emit to their observers.
 */
enum class LifecycleEvent {
    ATTACH,
    CREATE,
    CREATE_VIEW,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY_VIEW,
    DESTROY,
    DETACH
}
