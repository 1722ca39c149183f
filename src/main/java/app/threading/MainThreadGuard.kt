@file:JvmName("MainThreadGuard")

package app.threading

import android.os.Looper
import io.reactivex.rxjava3.core.Observer as Consumer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Returns true when called on the main thread. Otherwise the observer receives [Disposable.empty]
 * followed by an [IllegalStateException] naming the current thread, and false is returned.
 */
fun checkMainThread(observer: Consumer<*>): Boolean {

    // Any non-main thread fails, including one with no looper, where myLooper returns null.
    if (Looper.myLooper() != Looper.getMainLooper()) {
        // The observer contract requires onSubscribe before onError.
        observer.onSubscribe(Disposable.empty())
        observer.onError(IllegalStateException("Expected to be called on the main thread " +
                "but was ${Thread.currentThread().name}"))
        return false
    }

    return true
}
