@file:JvmName("MainThreadGuard")

package app.threading

import android.os.Looper
import reactive.Consumer
import signal.Signal

/**
 * Returns true when called on the main thread. Otherwise the observer receives [Signal.get]
 * followed by an [IllegalStateException] naming the current thread, and false is returned.
 */
fun checkMainThread(observer: Consumer<*>): Boolean {

    if (Looper.myLooper() != Looper.getMainLooper()) {
        observer.accept(Signal.get())
        observer.error(IllegalStateException("Expected to be called on the main thread " +
                "but was ${Thread.currentThread().name}"))
        return false
    }

    return true
}
