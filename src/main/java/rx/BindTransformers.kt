package rx

import android.view.View
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import lifecycle.LifecycleEvent

/** Transformers that end a stream once its view is detached from the window or its activity is destroyed. */
object BindTransformers {
    @JvmStatic
    fun <T : Any> forView(view: View): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.takeUntil(detaches(view))
    }

    @JvmStatic
    fun <T : Any> forActivity(activity: FlipboardActivity): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.takeUntil(activity.lifecycleEvents().filter { it == LifecycleEvent.DESTROY })
    }

    /** Ends the stream once [source] (a dialog fragment, say) is dismissed or destroyed. */
    @JvmStatic
    fun <T : Any> bindUntilDismissed(source: hk.LifecycleSource): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.takeUntil(source.lifecycle().filter { it == LifecycleEvent.DESTROY || it == LifecycleEvent.DETACH })
    }

    private fun detaches(view: View): Observable<Unit> = Observable.create { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                emitter.onNext(Unit)
            }
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }
}
