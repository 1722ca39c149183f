package hk

import io.reactivex.rxjava3.functions.Function

/** Rx function that returns its input unchanged. */
class Identity<T : Any> : Function<T, T> {
    override fun apply(t: T): T = t
}
