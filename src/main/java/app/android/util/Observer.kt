package app.android.util

/**
 * Receives messages from an observable object; implementers override one of the callbacks.
 */
interface Observer<S, M, A> {

    fun update(observable: S, msg: M, arg: A?) {
        onChanged(observable, msg, arg)
    }

    fun onChanged(observable: S, msg: M, arg: A?) {
        onEvent(observable, msg, arg)
    }

    fun onEvent(observable: S, msg: M, arg: A?) {
    }
}
