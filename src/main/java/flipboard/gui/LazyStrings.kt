/*
 * Defers string resource lookup until first read, from a context, a view's context or a view
 * holder's item view. These lazies are not synchronized, so each one must be read on a single
 * thread.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

/** A string resource looked up on first use */
fun Context.lazyString(@StringRes id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { getString(id) }

fun Context.stringLazy(@StringRes id: Int): Lazy<String> = lazyString(id)

fun View.lazyString(@StringRes id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { context.getString(id) }

fun View.lazyViewString(@StringRes id: Int): Lazy<String> = lazyString(id)

fun RecyclerView.ViewHolder.lazyString(@StringRes id: Int): Lazy<String> = itemView.lazyString(id)
