package app.android.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value that will be initialized when first accessed
 * @param initializer A snippet that will be run to get the value on first access
 */
class LazyValue<T : Any>(private val initializer: () -> T) : ReadWriteProperty<Any, T> {
    /** The current value, set on first access or when assigned */
    lateinit var value: T

    /** Whether the [value] has been initialised */
    private var initialized = false

    //region Setters and Getters
    @Synchronized
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // The separate flag is used because a lateinit value cannot be tested from outside its
        // class. Assigning before the first read skips initializer entirely.
        if (!initialized) {
            // Goes through setValue so the flag and value are set together under the same lock.
            setValue(thisRef, property, initializer())
        }
        return value
    }

    /**
     * Shares getValue's monitor, so initializer runs at most once, and only when no value was set
     * first.
     */
    @Synchronized
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
    //endregion
}
