package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * Intercepts touches when inside a parent [ViewPager2]. If the touch runs across the pager's
 * direction (vertical for a horizontal ViewPager2 and vice-versa), the parents may intercept it.
 * Otherwise the child keeps the event as long as it can still scroll that way.
 */
class ViewPagerTouchInterceptor(context: Context) : FrameLayout(context) {
    private var touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var startX = 0f
    private var startY = 0f

    private fun isChildScrollable(orientation: Int, direction: Float): Boolean {
        return when (orientation) {
            // Sign is negated because a finger moving in the positive direction scrolls content
            // toward the negative one.
            RecyclerView.HORIZONTAL -> getChild()?.canScrollHorizontally(-Math.signum(direction).toInt()) ?: false
            RecyclerView.VERTICAL -> getChild()?.canScrollVertically(-Math.signum(direction).toInt()) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private fun handleTouch(event: MotionEvent) {
        val orientation = getParentViewPager()?.orientation ?: return
        // A child that cannot scroll either way never claims the gesture.
        val canScroll = isChildScrollable(orientation, -1f) || isChildScrollable(orientation, 1f)
        if (!canScroll) return

        if (event.action == MotionEvent.ACTION_DOWN) {
            startX = event.x
            startY = event.y
            // Claims the gesture on touch down so the pager cannot take it before its direction is
            // known.
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val xDiff = event.x - startX
            val yDiff = event.y - startY

            val axisFactors = (orientation == ViewPager2.ORIENTATION_HORIZONTAL)

            // Movement along the pager axis is halved, e.g. horizontal pager, dx 40 and dy 30
            // compare as 20 and 30, so it counts as crossing the pager.
            val absXDiff = Math.abs(xDiff) * if (axisFactors) 0.5f else 1f
            val absYDiff = Math.abs(yDiff) * if (axisFactors) 1f else 0.5f

            if (absXDiff > touchSlop || absYDiff > touchSlop) {
                if (axisFactors == (absYDiff > absXDiff)) {
                    // gesture runs across the pager, let the parents intercept
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    // gesture runs along the pager
                    if (isChildScrollable(orientation, if (axisFactors) xDiff else yDiff)) {
                        // child can scroll
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        // allow for ViewPager2 to scroll
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }

    private fun getChild(): View? = if (childCount > 0) getChildAt(0) else null

    /**
     * Walks up to the nearest ViewPager2 ancestor; with none, touches are left untouched.
     */
    private fun getParentViewPager(): ViewPager2? {
        var v: View? = parent as? View
        while (v != null && v !is ViewPager2) {
            v = v.parent as? View
        }
        return v as? ViewPager2
    }

    /**
     * Only adjusts parent interception; this view never intercepts the event itself.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        handleTouch(event)
        return super.onInterceptTouchEvent(event)
    }
}
