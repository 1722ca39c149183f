/*
 * A ViewPager that loops through card sections on a timer. setCardSections pads the list with a
 * copy of the last card in front and a copy of the first card at the end. When a scroll settles on
 * either copy, the page listener jumps without animation to the matching real card. A runnable
 * that reposts itself moves currentPage forward every five seconds; it starts on attach and after
 * a touch ends, and stops on detach and while a touch is in progress. Page animations are slowed
 * by swapping in a scroller that triples each scroll duration.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import app.ads2.FlipLog
import flipboard.gui.SectionPagerAdapter
import flipboard.model.ConfigSection

class AutoScrollPager(context: Context) : ViewPager(context) {

    /**
     * Page index the timer advances from. 1 is the first real card, because index 0 holds the
     * padded copy of the last card.
     */
    private var currentPage = 1
    /**
     * Adapter count including the two padding copies. It stays 0 until setCardSections runs, and
     * while it is 0 startAutoScroll posts nothing.
     */
    private var cardCount = 0
    private val autoScrollRunnable = object : Runnable {
        override fun run() {
            currentPage++
            setCurrentItem(currentPage, true)
            // Reposting itself keeps the cycle going from a single post until stopAutoScroll
            // removes it.
            postDelayed(this, 5000)
        }
    }

    init {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i2: Int) {
            }

            override fun onPageSelected(i: Int) {
            }

            override fun onPageScrollStateChanged(i: Int) {
                // check if we need to scroll to beginning or end of card
                // if scrolling occurred
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    // if first item, scroll to the last
                    if (currentItem == 0) {
                        // With sections [A, B, C] the adapter holds [C, A, B, C, A] and cardCount
                        // is 5. Settling on index 0 (the copy of C) jumps to 3, the real C.
                        // Settling on 4 (the copy of A) jumps to 1, the real A. The jump is not
                        // animated.
                        currentPage = cardCount - 2
                        setCurrentItem(currentPage, false)
                    } else if (currentItem > cardCount - 2) {
                        // if last item, scroll to the first
                        currentPage = 1
                        setCurrentItem(currentPage, false)
                    } else {
                        // Keeps the timer in step with pages the user swiped to by hand.
                        currentPage = currentItem
                    }
                }
            }
        })
        // Replace the pager's scroller with one that stretches the scroll duration
        try {
            // Looks up private ViewPager fields by name through reflection. If either field is
            // absent, the exception is logged and the pager keeps its default scroller and timing.
            val scrollerField = ViewPager::class.java.getDeclaredField("k")
            scrollerField.isAccessible = true
            val interpolatorField = ViewPager::class.java.getDeclaredField("r0")
            interpolatorField.isAccessible = true
            // get(null) reads a static field, so the scroller reuses the pager's shared
            // interpolator.
            val interpolator = interpolatorField.get(null) as Interpolator
            val scroller = ScaledScroller(context, interpolator)
            // A factor of 3.0 turns a 250 ms page scroll into 750 ms.
            scroller.durationFactor = 3.0
            scrollerField.set(this, scroller)
        } catch (e: NoSuchFieldException) {
            FlipLog.internal.logException(e)
        } catch (e: IllegalAccessException) {
            FlipLog.internal.logException(e)
        }

    }

    fun startAutoScroll(delayMs: Long) {
        // Removing any pending post first means at most one runnable is queued, however often this
        // is called.
        stopAutoScroll()
        if (cardCount > 0) {
            setCurrentItem(currentPage)
            postDelayed(autoScrollRunnable, delayMs)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> stopAutoScroll()
            // Lifting or cancelling a touch restarts the timer with the full five-second delay.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> startAutoScroll(5000)
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Expects a non-empty list; an empty one throws IndexOutOfBoundsException at the first lookup.
     * A single section [A] becomes [A, A, A] with cardCount 3.
     */
    fun setCardSections(cardSections: List<ConfigSection>) {
        val pagerAdapterCardSections = ArrayList<ConfigSection>()
        // we need to add the last section to the beginning
        pagerAdapterCardSections.add(cardSections[cardSections.size - 1])
        pagerAdapterCardSections += cardSections
        // we need to add first section to the end
        pagerAdapterCardSections.add(cardSections[0])
        val adapter = SectionPagerAdapter(context, pagerAdapterCardSections)
        setAdapter(adapter)
        cardCount = adapter.count
    }

    /**
     * Multiplies every requested scroll duration by durationFactor and truncates the result to
     * Int. The default of 1.0 leaves timing unchanged.
     */
    private class ScaledScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        var durationFactor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * durationFactor).toInt())
        }
    }
}
