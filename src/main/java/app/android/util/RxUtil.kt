/*
 * Wraps an Observable with scheduler choices: network work subscribes on the IO pool and delivers
 * on the Android main thread, the main-scheduler variant only moves delivery, and the computation
 * variant only moves subscription to the computation pool.
 */
package app.android.util

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Puts observables on the schedulers for network, computation and main-thread work. */
object RxUtil {

    @JvmStatic
    fun <T : Any> applyNetworkSchedulers(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> applyMainScheduler(observable: Observable<T>): Observable<T> =
        observable.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T : Any> applyComputationScheduler(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.computation())
}
