/*
 * Text, duration and touch behaviour are set through chained setters. show then builds a fresh
 * popup each time, so one Tooltip can be shown more than once.
 */
package tooltip

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView

/** A short hint shown in a popup below an anchor view; it hides itself after its duration, or when touched. */
class Tooltip private constructor(private val context: Context) {
    private var text: CharSequence = ""
    private var durationMillis = 3000L
    private var cancelOnTouch = true

    /**
     * The resource is resolved to text right away, using the context given to create.
     */
    fun setText(textResId: Int) = apply { text = context.getText(textResId) }

    fun setDuration(durationMillis: Long) = apply { this.durationMillis = durationMillis }

    fun setCancelOnTouch(cancelOnTouch: Boolean) = apply { this.cancelOnTouch = cancelOnTouch }

    fun show(anchor: View) {
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        val textView = TextView(context).apply {
            text = this@Tooltip.text
            setTextColor(Color.WHITE)
            // Dark grey at 230 of 255 alpha, about 90 percent opaque.
            setBackgroundColor(Color.argb(230, 33, 33, 33))
            setPadding(padding, padding, padding, padding)
        }
        // false keeps the popup from taking focus from the screen under it.
        val popup = PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        if (cancelOnTouch) {
            textView.setOnClickListener { popup.dismiss() }
            popup.isOutsideTouchable = true
        }
        popup.showAsDropDown(anchor)
        // The isShowing check skips a popup that a tap already dismissed before the delay ran out.
        anchor.postDelayed({ if (popup.isShowing) popup.dismiss() }, durationMillis)
    }

    companion object {
        fun create(context: Context) = Tooltip(context)
    }
}
