package rx

import io.reactivex.rxjava3.observers.DisposableObserver

/** Observer for streams run only for their side effects: ignores the values, the error and the completion. */
class NoOpObserver<T : Any> : DisposableObserver<T>() {
    override fun onNext(value: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
