package app.ads2

/**
 * Callback run on each object (an activity, a section) that a caller iterates over.
 */
fun interface ActivityCallback<T> {
    fun call(arg: T)
}
