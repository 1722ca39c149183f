/*
 * Replaces the pager's scroller by reflection with one that applies an ease-out-quint curve and an
 * optional per-call duration, so `setCurrentItemDelayed` can drive slow, programmatic page
 * changes. During such a change, every touch is swallowed. The callback passed to that change
 * waits in `pendingAction` until the page-change listener sees the scroll go idle; at that point
 * it resets the duration and re-enables touch. Separately, `setScrollEnabled` gates interception
 * and the pager's own touch handling, while children still receive events. `updateActive` forwards
 * an active/inactive state to whichever adapter page is current.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.board.SectionPaginator as CarouselAdapter
import listeners.ActiveStateListener as PageController
import tracking.ViewTracker

class HomeCarouselViewPager constructor(context: Context, attrs: AttributeSet?) : ViewPager(context,
        attrs), PageController {
    /**
     * Shapes scroll progress with `easeOutQuint`, so pages decelerate sharply near the end of a
     * scroll.
     */
    private val interpolator = Interpolator { f -> easeOutQuint(f) }
    /**
     * Sentinel -1 means no override: `CarouselScroller` then uses whatever duration `ViewPager`
     * asks for.
     */
    private var customDuration = -1
    var active = false

    init {
        try {
            // If the field lookup or assignment fails, the catches below swallow the error and the
            // pager keeps its default scroller, so custom durations and the easing silently stop
            // applying.
            val mScroller = ViewPager::class.java.getDeclaredField("k")
            mScroller.isAccessible = true
            mScroller[this] = CarouselScroller(context, interpolator)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    customDuration = -1
                    swipeEnabled = true
                    val action = pendingAction
                    // The action is cleared before it runs, so an action that starts another
                    // `setCurrentItemDelayed` can store its own callback without having it wiped
                    // or run early.
                    pendingAction = null
                    action?.let { it() }
                }
            }
        })
    }

    private var pendingAction: (() -> Unit)? = null

    fun setCurrentItemDelayed(item: Int,
                              duration: Int,
                              delay: Long = 0L,
                              action: (() -> Unit)? = null) {
        // Already on the target page, no scroll (and so no idle event) would occur, so the action
        // runs now and no duration is set.
        if (currentItem == item) {
            action?.let { it() }
            return
        }

        customDuration = duration
        swipeEnabled = false
        // A callback still waiting from an earlier, unfinished change is run immediately rather
        // than dropped, so each stored action runs exactly once.
        pendingAction?.let { it() }
        pendingAction = action

        if (delay > 0L) {
            postDelayed({
                setCurrentItem(item)
            }, delay)
        } else {
            setCurrentItem(item)
        }
    }

    private var swipeEnabled = true

    /**
     * Returning false for every event while a programmatic change is in flight keeps both the
     * pager and its pages from reacting to touches.
     */
    override fun dispatchTouchEvent(ev: MotionEvent) = swipeEnabled && super.dispatchTouchEvent(ev)

    override fun updateActive(isActive: Boolean): Boolean {
        active = isActive
        val adapter = adapter as? CarouselAdapter
        adapter?.let { carouselAdapter ->
            val currentPosition = carouselAdapter.currentPosition
            // The last adapter position is the creation page, tracked through its content view;
            // any other position is a page view that receives the visibility change directly.
            val isLast = currentPosition == carouselAdapter.lastIndex
            if (isLast) {
                val creationPage = carouselAdapter.creationPage
                ViewTracker.setActive(creationPage?.contentView, isActive)
            } else {
                val pageViewAt = carouselAdapter.getPageViewAt(currentPosition)
                pageViewAt?.onVisibilityChanged(isActive)
            }
        }
        return isActive
    }

    private var interceptEnabled = true

    /**
     * Unlike `swipeEnabled`, this only stops the pager from intercepting and dragging; child views
     * still get their touches.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = interceptEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent) = interceptEnabled && super.onTouchEvent(ev)

    fun setScrollEnabled(enabled: Boolean) {
        interceptEnabled = enabled
    }

    /**
     * Scroller that uses the custom scroll duration passed to [setCurrentItemDelayed], if one is set.
     */
    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context,
            interpolator) {
        /**
         * `ViewPager` uses both overloads, so both substitute `customDuration` whenever one is
         * set.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (customDuration != -1) {
                super.startScroll(startX, startY, dx, dy, customDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            val scrollDuration = if (customDuration != -1) customDuration else duration
            super.startScroll(startX, startY, dx, dy, scrollDuration)
        }
    }

    companion object {
        /**
         * Maps 0 to 0 and 1 to 1. For example, f = 0.5 gives t = -0.5, t⁵ = -0.03125 and a result
         * of 0.96875, so most of the distance is covered in the first half.
         */
        private fun easeOutQuint(f: Float): Float {
            var t = f
            t -= 1.0f
            return t * t * t * t * t + 1.0f
        }
    }
}
