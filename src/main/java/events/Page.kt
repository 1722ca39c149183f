/*
 * An Observable backed by a serialized PublishSubject. post and its aliases push values into the
 * subject. Subscribing to the Page itself and subscribing through events() both reach the same
 * subject. A subscriber receives only the values posted after it subscribes.
 */
package events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Event bus: every value posted to it is delivered to its current subscribers.
 */
class Page<T : Any> : Observable<T>() {

    /**
     * toSerialized lets post be called from several threads at once.
     */
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    fun publish(event: T) {
        post(event)
    }

    fun emit(event: T) {
        post(event)
    }

    fun set(value: T) {
        post(value)
    }

    fun markSeen(item: T) {
        post(item)
    }

    fun events(): Observable<T> = subject.hide()

    fun asObservable(): Observable<T> = subject.hide()

    override fun subscribeActual(observer: Observer<in T>) {
        // Subscribers to the Page go straight to the subject, so they see the same values as
        // subscribers through events().
        subject.subscribe(observer)
    }
}
