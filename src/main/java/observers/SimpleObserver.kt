package observers

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * Disposable observer with no-op callbacks, to be overridden as needed.
 */
open class SimpleObserver<T : Any> : DisposableObserver<T>() {

    override fun onNext(value: T) {
        onResult(value)
    }

    override fun onError(e: Throwable) {
        onFailure(e)
    }

    override fun onComplete() {
    }

    open fun onResult(result: T) {
    }

    open fun onFailure(e: Throwable) {
    }
}
