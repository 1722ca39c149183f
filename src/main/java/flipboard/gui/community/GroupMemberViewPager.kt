/*
 * A ViewPager that neither intercepts nor handles touch events while disableSwipe is true, so
 * paging by swipe is off.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * This is read on every touch event, so toggling it takes effect at once.
     */
    var disableSwipe = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
            if (disableSwipe) false else super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
            if (disableSwipe) false else super.onTouchEvent(ev)
}
