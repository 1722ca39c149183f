package rx

import io.reactivex.rxjava3.observers.DisposableMaybeObserver

/**
 * Maybe observer that ignores the value, the error and the completion it receives.
 */
class EmptySubscriber<T : Any> : DisposableMaybeObserver<T>() {
    override fun onSuccess(value: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
