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

fun View.findActivity(): FlipboardActivity {
    return BottomSheetUtil.unwrapActivityContext(this.context) as FlipboardActivity
}
