/*
 * Each value is passed to onEvent, then onResult, then onSuccess, errors go to onFailure, and
 * completion is ignored, so a subclass overrides whichever hook suits its caller.
 */
package events

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * Disposable observer whose callbacks do nothing unless overridden.
 */
open class EditionChangedEvent<T : Any> : DisposableObserver<T>() {

    override fun onNext(value: T) {
        onEvent(value)
        onResult(value)
        onSuccess(value)
    }

    override fun onError(e: Throwable) {
        onFailure(e)
    }

    override fun onComplete() {
    }

    open fun onEvent(value: T) {
    }

    open fun onResult(value: T) {
    }

    open fun onSuccess(value: T) {
    }

    open fun onFailure(e: Throwable) {
    }
}
