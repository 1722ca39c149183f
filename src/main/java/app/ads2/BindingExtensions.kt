package app.ads2

import android.view.View
import app.android.util.BottomSheetUtil
import flipboard.activities.FlipboardActivity
import rx.BindTransformers
import io.reactivex.rxjava3.core.Observable

fun <T> Observable<T>.bindToView(bindable: View): Observable<T> = this.compose(BindTransformers.forView(bindable))

fun <T> Observable<T>.bindToActivity(bindable: FlipboardActivity) = this.compose(BindTransformers.forActivity(bindable))

fun <T> Observable<T>.bindToOptionalActivity(bindable: FlipboardActivity?): Observable<T> = let {
    bindable?.let { this.bindToActivity(it) } ?: this
}

fun <T : Any> Observable<T>.bindTo(bindable: View): Observable<T> = bindToView(bindable)

fun <T : Any> Observable<T>.bindTo(bindable: FlipboardActivity): Observable<T> = bindToActivity(bindable)

fun View.findActivity(): FlipboardActivity {
    return BottomSheetUtil.unwrapActivityContext(this.context) as FlipboardActivity
}
