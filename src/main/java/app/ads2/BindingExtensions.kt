/*
 * Extension functions that pass an Observable through the transformer BindTransformers returns for
 * a View or a FlipboardActivity. The bindTo overloads only choose the view or activity form, and
 * findActivity unwraps a view's context into its activity.
 */
package app.ads2

import android.view.View
import app.android.util.BottomSheetUtil
import flipboard.activities.FlipboardActivity
import rx.BindTransformers
import io.reactivex.rxjava3.core.Observable

fun <T : Any> Observable<T>.bindToView(bindable: View): Observable<T> = this.compose(BindTransformers.forView(bindable))

fun <T : Any> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> = this.compose(BindTransformers.forActivity(bindable))

/**
 * A null activity returns the Observable unchanged, with no binding applied.
 */
fun <T : Any> Observable<T>.bindToOptionalActivity(bindable: FlipboardActivity?): Observable<T> = let {
    bindable?.let { this.bindToActivity(it) } ?: this
}

fun <T : Any> Observable<T>.bindTo(bindable: View): Observable<T> = bindToView(bindable)

fun <T : Any> Observable<T>.bindTo(bindable: FlipboardActivity): Observable<T> = bindToActivity(bindable)

/**
 * Precondition: the view's context must unwrap to a FlipboardActivity, or the cast throws.
 */
fun View.findActivity(): FlipboardActivity {
    return BottomSheetUtil.unwrapActivityContext(this.context) as FlipboardActivity
}

/** The [FlipboardActivity] that [view] is shown in. */
@JvmName("findActivityOf")
fun findActivity(view: View): FlipboardActivity = view.findActivity()
