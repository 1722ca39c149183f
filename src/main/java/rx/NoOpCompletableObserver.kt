package rx

import io.reactivex.rxjava3.observers.DisposableCompletableObserver

/** Completable observer for work run only for its side effects: ignores the completion and the error. */
class NoOpCompletableObserver : DisposableCompletableObserver() {
    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
    }
}
