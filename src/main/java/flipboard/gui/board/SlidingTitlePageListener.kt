package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

/**
 * Forwards page scroll positions from the pager to the SlidingTitleLayout.
 */
internal class SlidingTitlePageListener(private val layout: SlidingTitleLayout) :
    ViewPager.OnPageChangeListener {
    private var scrollState = 0
    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val count = layout.getTabContainer().childCount
        // Scroll positions with no matching tab are ignored, including when the container has no
        // tabs.
        if (count == 0 || position < 0 || position >= count) {
            return
        }
        layout.forwardScroll(position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        // Only jump directly when no scroll is in progress
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            layout.forwardScroll(position, 0f)
        }
    }
}
