package app.ads2

import android.view.View
import app.android.util.BottomSheetUtil
import flipboard.activities.FlipboardActivity
import rx.BindTransformers
import vk.m_2

fun <T> m_2<T>.bindToView(bindable: View): m_2<T> = this.i(BindTransformers.forView(bindable))

fun <T> m_2<T>.bindToActivity(bindable: FlipboardActivity) = this.i(BindTransformers.forActivity(bindable))

fun <T> m_2<T>.bindToOptionalActivity(bindable: FlipboardActivity?): m_2<T> = let {
    bindable?.let { this.bindToActivity(it) } ?: this
}

fun View.findActivity(): FlipboardActivity {
    return BottomSheetUtil.unwrapActivityContext(this.context) as FlipboardActivity
}
