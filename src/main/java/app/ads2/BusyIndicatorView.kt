/*
 * Centers an FLBusyView inside a FrameLayout at a fixed square size read from resources, and tints
 * its indeterminate drawable with a resource color.
 */
package app.ads2

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import app.android.util.ColorUtils.colorFilterForResource
import flipboard.gui.FLBusyView
import app.res3.ColorRes2
import app.res3.DrawableIds

class BusyIndicatorView(context: Context) : FrameLayout(context) {

    init {
        val busy = FLBusyView(context)
        val size = busy.resources.getDimensionPixelSize(DrawableIds.busy_view_size)
        // Gravity.CENTER in the layout params keeps the square spinner centered however large this
        // frame is.
        busy.layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        busy.indeterminateDrawable.colorFilter = colorFilterForResource(busy.context, ColorRes2.busy_view_color)
        addView(busy)
    }
}
