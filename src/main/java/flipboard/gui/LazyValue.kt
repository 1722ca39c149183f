/*
 * Property delegate that computes its value on first read from the owner and the property, then
 * keeps returning that cached result.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class LazyValue<T, V : Any>(
    private val initializer: (T, KProperty<*>) -> V
) : ReadOnlyProperty<T, V> {

    /**
     * A private sentinel marks the value as not yet computed.
     */
    private var value: Any = Uninitialized

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == Uninitialized) {
            value = initializer(thisRef, property)
        }

        return value as V
    }

    private object Uninitialized
}
