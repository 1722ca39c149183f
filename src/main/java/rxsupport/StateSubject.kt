package rxsupport

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/** Delivers state-change events, each carrying the new state, to whoever observes them. */
class StateSubject<E : StateSubject.Event<S>, S> {

    open class Event<S>(val state: S)

    private val subject: Subject<E> = PublishSubject.create<E>().toSerialized()

    fun post(event: E) {
        subject.onNext(event)
    }

    fun events(): Observable<E> = subject.hide()
}
