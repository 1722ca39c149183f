/*
 * Lets subclasses send a message and optional argument to every registered observer, passing
 * themselves as the source. The copy-on-write list lets observers unregister during a notification
 * without breaking the loop.
 */
package app.android.util

import java.util.concurrent.CopyOnWriteArrayList

/** Base of an object that tells its registered observers about its changes. */
abstract class DisplayItem<T, M, D> {

    protected val observers: MutableList<Observer<T, M, D>> = CopyOnWriteArrayList()

    fun addObserver(observer: Observer<T, M, D>) {
        // Registering the same observer twice is ignored, so it is notified once per message.
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: Observer<T, M, D>) {
        observers.remove(observer)
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyObservers(msg: M, arg: D?) {
        for (observer in observers) {
            observer.update(this as T, msg, arg)
        }
    }
}
