package serialization

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** The generic type of a JSON value, read from the anonymous subclass that names it. */
open class TypeDescriptor<T> {
    fun getType(): Type =
        (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
}
