/*
 * Builds lazy properties for views, activities and view holders that look up views, pixel
 * dimensions and colors on first read. This lets lookups run after inflation rather than at
 * construction. The many top-level and object functions are aliases that end in a few real
 * lookups. bindTo is an Rx transformer that completes a stream when the view detaches, using an
 * attach-state listener that is removed when the stream is disposed. Every lazy here uses
 * LazyThreadSafetyMode.NONE, so each must be read on a single thread.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer

/** Lazy view, dimension and color bindings, and binding of streams to a view's attached lifetime. */
object ViewBindings {
    /** A view among [view]'s children first, then [view] itself: a view may carry the id of the child it binds. */
    @JvmStatic
    fun <V : View> bindView(view: View, id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) {
        // Searches each direct child's subtree in order and takes the first match, so a nested
        // descendant is found before the view itself. The view matches only when no child subtree
        // contains the id.
        val child = (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findViewById<V>(id) } }
        // A missing id throws IllegalStateException on first read, not when the property is
        // created.
        checkNotNull(child ?: view.findViewById<V>(id)) { "View ID $id not found" }
    }

    @JvmStatic
    fun bindDimen(context: Context, id: Int): Lazy<Int> = bindDimen(context.resources, id)

    @JvmStatic
    fun bindDimen(view: View, id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { view.resources.getDimensionPixelSize(id) }

    @JvmStatic
    fun bindDimen(resources: Resources, id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(id) }

    @JvmStatic
    fun lazyDimen(context: Context, id: Int): Lazy<Int> = bindDimen(context, id)

    @JvmStatic
    fun lazyResource(view: View, id: Int): Lazy<Int> = bindDimen(view, id)

    @JvmStatic
    fun bindColor(context: Context, id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(context, id) }

    @JvmStatic
    fun bindColor(view: View, id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(view.context, id) }

    /** Ends the stream once [view] is detached from its window. */
    @JvmStatic
    fun <T : Any> bindTo(view: View): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.takeUntil(detaches(view))
    }

    /**
     * Emits once per detach; takeUntil completes the stream on the first emission, and disposing
     * the stream removes the listener through setCancellable. A view that is already detached when
     * subscribed keeps the stream open until it is attached and detached again.
     */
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

@JvmName("bindViewOf")
fun <V : View> bindView(view: View, id: Int): Lazy<V> = ViewBindings.bindView(view, id)

fun <V : View> View.bindView(id: Int): Lazy<V> = ViewBindings.bindView(this, id)

fun <V : View> View.bind(id: Int): Lazy<V> = ViewBindings.bindView(this, id)

/**
 * Uses the activity's own findViewById on its window, not the child-first search that View.bind
 * uses.
 */
fun <V : View> Activity.bind(id: Int): Lazy<V> = bindView(id)

/** Lazily finds the view [id] in [holder]'s item view. */
fun <V : View> viewProperty(holder: RecyclerView.ViewHolder, id: Int): Lazy<V> = holder.bindView(id)

fun <V : View> View.viewProperty(id: Int): Lazy<V> = ViewBindings.bindView(this, id)

fun <V : View> Activity.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { checkNotNull(findViewById<V>(id)) { "View ID $id not found" } }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { checkNotNull(itemView.findViewById<V>(id)) { "View ID $id not found" } }

fun View.bindDimen(id: Int): Lazy<Int> = ViewBindings.bindDimen(this, id)

fun RecyclerView.ViewHolder.bindDimen(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { itemView.resources.getDimensionPixelSize(id) }

fun View.bindColor(id: Int): Lazy<Int> = ViewBindings.bindColor(this, id)

/**
 * All ids are resolved together on first read, and any single missing id throws for the whole
 * list.
 */
fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): Lazy<List<V>> =
    lazy(LazyThreadSafetyMode.NONE) { ids.map { id -> checkNotNull(itemView.findViewById<V>(id)) { "View ID $id not found" } } }
