package relays

import app.util.Optional
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/** Holds the latest value emitted (which may be null) and gives it to each observer, at once and on every change. */
class StateRelay<T> {
    private val subject = BehaviorSubject.create<Optional<T>>().toSerialized()

    @Volatile
    var value: T? = null
        private set

    fun emit(newValue: T) {
        value = newValue
        subject.onNext(Optional(newValue))
    }

    fun observe(): Observable<Optional<T>> = subject.hide()
}
