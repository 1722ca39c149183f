package events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/** Posts events of one type to whoever observes them. */
class EventBus<T : Any> {

    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    fun events(): Observable<T> = subject.hide()

    fun asObservable(): Observable<T> = events()
}
