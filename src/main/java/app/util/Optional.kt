package app.util

/** Holds a value that may be absent, so that it can travel through an Rx stream. */
class Optional<T>(val value: T?) {
    operator fun component1(): T? = value

    fun get(): T? = value
}
