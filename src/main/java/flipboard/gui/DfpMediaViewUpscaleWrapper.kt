/*
 * Hosts exactly one child that is drawn at 1.44 times its size. The child is measured against the
 * wrapper's size divided by that factor and scaled from its top-left corner, so the scaled-up
 * drawing fills the wrapper's measured area.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class DfpMediaViewUpscaleWrapper(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    lateinit var child: View

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        val downsizedW = divideByScale(w)
        val downsizedH = divideByScale(h)
        // For example, a width of 300 gives 300 / 1.44 = 208.33, truncated to 208, so the child
        // draws about 299.5 pixels wide.
        child.measure(MeasureSpec.makeMeasureSpec(downsizedW, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(downsizedH, MeasureSpec.getMode(heightMeasureSpec)))
        setMeasuredDimension(w, h)
    }

    override fun onViewAdded(v: View) {
        // childCount already includes v here, so adding a second child throws.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        child = v
        child.pivotY = 0f
        child.scaleX = UPSCALE_FACTOR
        child.pivotX = 0f
        child.scaleY = UPSCALE_FACTOR
    }

    companion object {
        /** Scale applied to the child view. */
        private const val UPSCALE_FACTOR = 1.44f

        private fun divideByScale(size: Int): Int {
            return (size.toFloat() / UPSCALE_FACTOR).toInt()
        }
    }
}
