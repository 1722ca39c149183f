package events

import io.reactivex.rxjava3.core.Observable

/** An [EventBus] whose events each carry an enum [TypedEvent.type] saying what happened. */
class TypedEventBus<E : TypedEventBus.TypedEvent<T>, T : Enum<T>> {

    private val bus = EventBus<E>()

    fun post(event: E) {
        bus.post(event)
    }

    fun events(): Observable<E> = bus.events()

    fun observe(): Observable<E> = bus.events()

    fun asObservable(): Observable<E> = bus.events()

    open class TypedEvent<T : Enum<T>>(val type: T)
}
