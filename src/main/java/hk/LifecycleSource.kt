package hk

import io.reactivex.rxjava3.core.Observable
import lifecycle.LifecycleEvent

/** Something whose lifecycle events can be observed. */
interface LifecycleSource {
    fun lifecycle(): Observable<LifecycleEvent>
}
