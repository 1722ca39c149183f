package rx

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * Disposable observer that ignores everything it receives unless a callback is overridden.
 */
open class ObserverAdapter<T : Any> : DisposableObserver<T>() {

    override fun onNext(value: T) {
        onSuccess(value)
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }

    open fun onSuccess(result: T) {
    }
}
