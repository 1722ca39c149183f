/*
 * A ViewGroup that keeps a window of adapter pages (current ± pageLimit) as children stacked at
 * one spot. It shows only the current page and, during a flip, the target page, shifting both by
 * translation along the orientation. A drag past the touch slop picks a target of current ± 1 and
 * sets flipProgress from 0 to 1. On release, an ObjectAnimator on the FLIP_PROGRESS property runs
 * progress to 1 or back to 0 with an AnimationEndListener attached. finishFlip commits the index,
 * trims the window and notifies listeners. Past the first or last page, optional leading and
 * trailing views are pulled in with resistance and report to an OverFlipListener instead of
 * changing page.
 */
package flipboard.flip

import android.animation.ObjectAnimator
import android.content.Context
import android.database.DataSetObserver
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Property
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.viewpager.widget.PagerAdapter
import tracking.ViewTracker
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Shows one page of a [PagerAdapter] at a time and flips to the next or previous page on a swipe along its [orientation].
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    enum class Orientation { HORIZONTAL, VERTICAL }

    enum class ScrollState { IDLE, DRAGGING, SETTLING }

    /** Told how far the view before the first page (or after the last page) is pulled into sight, and when it is let go. */
    interface OverFlipListener {
        /**
         * amount runs from 0 to 1 of the full pull (flipProgress / MAX_OVER_FLIP). overThreshold
         * turns true once flipProgress reaches 0.25, which is half the full pull.
         */
        fun onOverFlip(amount: Float, overThreshold: Boolean)
        fun onOverFlipReleased(overThreshold: Boolean)
    }

    /** Runs the [PagerAdapter] update transaction around the end of each flip. */
    class FlipAdapter internal constructor(val pagerAdapter: PagerAdapter) {
        /**
         * Pages instantiated right now, each holding its adapter object and position; FlipView
         * adds and removes entries, and this class only reads them.
         */
        internal val pages = ArrayList<ItemInfo>()

        fun onFlipFinishing(view: FlipView) {
            pagerAdapter.startUpdate(view)
        }

        fun onFlipFinished(view: FlipView) {
            // setPrimaryItem is called only when the current index is among the loaded pages, and
            // finishUpdate closes the update in every case.
            pages.firstOrNull { it.position == view.currentPageIndex }?.let {
                pagerAdapter.setPrimaryItem(view, it.position, it.obj)
            }
            pagerAdapter.finishUpdate(view)
        }
    }

    /**
     * position is mutable because dataSetChanged moves a page to the position the adapter now
     * reports.
     */
    internal class ItemInfo(val obj: Any, var position: Int)

    var orientation: Orientation = Orientation.VERTICAL
        set(value) {
            // Both translations are cleared so an offset left on the old axis does not linger; the
            // transforms are then applied again on the new axis.
            if (field != value) {
                field = value
                for (i in 0 until childCount) {
                    getChildAt(i).translationX = 0f
                    getChildAt(i).translationY = 0f
                }
                applyFlipTransforms()
            }
        }

    var flipAdapter: FlipAdapter? = null
        private set

    private var current = 0
    val currentPageIndex: Int
        get() = current
    val currentIndex: Int
        get() = current

    var scrollState: ScrollState = ScrollState.IDLE
        private set

    /**
     * Pages kept loaded on each side of current; setOffscreenPageLimit never lets it drop below 1.
     */
    private var pageLimit = 1
    private var blockParentTouches = false
    /**
     * A page index that arrived before any adapter was set; -1 means there is none to apply.
     */
    private var restoredPageIndex = -1

    private var leadingView: View? = null
    private var leadingListener: OverFlipListener? = null
    private var trailingView: View? = null
    private var trailingListener: OverFlipListener? = null

    /**
     * NO_TARGET means no flip is in progress. -1 and the page count are real targets that stand
     * for the leading and trailing edge views.
     */
    private var flipTarget = NO_TARGET
    /**
     * True for drags and false for setCurrentPage flips; page-selected listeners receive it as
     * their second argument.
     */
    private var flipUserTriggered = false
    private var animator: ObjectAnimator? = null

    /** Progress of the running flip from the current page towards the target page, 0 to 1. */
    var flipProgress: Float = 0f
        set(value) {
            // Each animation frame goes through this setter, which repositions the two visible
            // views and then tells progress listeners.
            field = value
            applyFlipTransforms()
            notifyFlipProgress()
        }

    private val pageSelectedListeners = ArrayList<(Int, Boolean) -> Unit>()
    private val scrollStateListeners = ArrayList<(ScrollState) -> Unit>()
    private val flipProgressListeners = ArrayList<(Float, Int, Int) -> Unit>()

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The fling threshold is four times the system minimum, so slower releases are decided by
     * distance instead of direction.
     */
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 4
    private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    private var velocityTracker: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * Set by maybeStartDrag to the down position moved on by the slop, so the page starts moving
     * from 0 instead of jumping by the slop.
     */
    private var dragOrigin = 0f
    private var dragging = false

    private val dataSetObserver = object : DataSetObserver() {
        // Both a change and an invalidation rebuild the loaded pages through dataSetChanged.
        override fun onChanged() = dataSetChanged()
        override fun onInvalidated() = dataSetChanged()
    }

    fun getAdapter(): PagerAdapter? = flipAdapter?.pagerAdapter

    fun setAdapter(adapter: PagerAdapter?) {
        // Ends any running flip before the swap so its animation cannot finish against the new
        // adapter.
        endFlip()
        // The old adapter destroys all its loaded pages inside one startUpdate/finishUpdate pair,
        // and the observer is removed first.
        flipAdapter?.let { old ->
            old.pagerAdapter.unregisterDataSetObserver(dataSetObserver)
            old.pagerAdapter.startUpdate(this)
            for (page in old.pages) {
                old.pagerAdapter.destroyItem(this, page.position, page.obj)
            }
            old.pages.clear()
            old.pagerAdapter.finishUpdate(this)
        }
        flipAdapter = adapter?.let { FlipAdapter(it) }
        current = 0
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver)
            // Applies an index remembered from setCurrentPage or state restore before any adapter
            // existed; a remembered 7 with 5 pages gives current 4.
            if (restoredPageIndex >= 0) {
                current = restoredPageIndex.coerceIn(0, max(0, adapter.count - 1))
                restoredPageIndex = -1
            }
            updatePages()
        }
        applyFlipTransforms()
        requestLayout()
    }

    fun setOffscreenPageLimit(limit: Int) {
        // Values below 1 are raised to 1, so a limit of 0 still keeps one neighbour on each side.
        val newLimit = max(1, limit)
        if (newLimit != pageLimit) {
            pageLimit = newLimit
            updatePages()
        }
    }

    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouches = block
    }

    fun setCurrentPageIndex(index: Int) = setCurrentPage(index, false)

    fun flipTo(index: Int, animate: Boolean) = setCurrentPage(index, animate)

    fun setCurrentPage(index: Int, animate: Boolean) {
        // With no adapter yet, the index is remembered and applied later by setAdapter.
        val adapter = flipAdapter ?: run {
            restoredPageIndex = index
            return
        }
        val count = adapter.pagerAdapter.count
        if (count == 0) return
        // Out-of-range indexes are clamped: 9 with 3 pages becomes 2, and any negative index
        // becomes 0.
        val target = index.coerceIn(0, count - 1)
        // A running flip is dropped at progress 0 first, so the comparison with current uses the
        // committed page.
        endFlip()
        if (target == current) return
        // The animated path needs a laid-out view with a non-zero page size, because offsets are
        // progress times size. Otherwise the view jumps straight to the page.
        if (animate && isLaidOut && pageSize() > 0) {
            flipUserTriggered = false
            // startFlipTowards loads the target even when it lies far outside the window, for
            // example page 5 from page 0, and animateFlip(1f) runs progress from 0 to 1.
            startFlipTowards(target)
            changeScrollState(ScrollState.SETTLING)
            animateFlip(1f)
        } else {
            current = target
            updatePages()
            applyFlipTransforms()
            // Listeners are called on a copy so one can remove itself while being notified.
            pageSelectedListeners.toList().forEach { it(target, false) }
            trackPages()
        }
    }

    /** Sets the layout of a page the adapter is adding; an [opaque] page without a background of its own gets this view's background. */
    fun preparePage(page: View, opaque: Boolean) {
        if (page.layoutParams == null) {
            page.layoutParams = generateDefaultLayoutParams()
        }
        if (opaque && page.background == null) {
            // The page gets a fresh drawable made from this view's background constant state, not
            // the same drawable object.
            background?.constantState?.newDrawable(resources)?.let { page.background = it }
        }
        if (page.parent == null) {
            addView(page)
        }
        applyFlipTransforms()
    }

    fun setLeadingView(view: View?, listener: OverFlipListener?) {
        // The previous leading view is removed before it is replaced; a null view simply clears
        // it.
        leadingView?.let { removeView(it) }
        leadingView = view
        leadingListener = listener
        view?.let { addEdgeView(it) }
        applyFlipTransforms()
    }

    fun setTrailingView(view: View?, listener: OverFlipListener?) {
        trailingView?.let { removeView(it) }
        trailingView = view
        trailingListener = listener
        view?.let { addEdgeView(it) }
        applyFlipTransforms()
    }

    /**
     * Same as setLeadingView; setPullToRefreshView below is another alias for it.
     */
    fun setTopView(view: View?, listener: OverFlipListener?) = setLeadingView(view, listener)

    fun setPullToRefreshView(view: View?, listener: OverFlipListener?) = setLeadingView(view, listener)

    fun addPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.add(listener)
    }

    fun removePageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.remove(listener)
    }

    fun addPageStateListener(listener: (ScrollState) -> Unit) {
        scrollStateListeners.add(listener)
    }

    fun removePageStateListener(listener: (ScrollState) -> Unit) {
        scrollStateListeners.remove(listener)
    }

    /**
     * Alias of addPageStateListener; the remove counterpart below mirrors removePageStateListener.
     */
    fun addScrollStateListener(listener: (ScrollState) -> Unit) = addPageStateListener(listener)

    fun removeScrollStateListener(listener: (ScrollState) -> Unit) = removePageStateListener(listener)

    fun addFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.add(listener)
    }

    fun removeFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.remove(listener)
    }

    /** Completes the running flip: moves to the target page if it was reached and loads the pages around it. */
    internal fun finishFlip() {
        // A flip counts as reached only when progress got to 1 and the target is a real page. Edge
        // targets and abandoned flips leave current unchanged.
        val target = flipTarget
        val count = flipAdapter?.pagerAdapter?.count ?: 0
        val reached = flipProgress >= 1f && target in 0 until count
        // Animator and target are cleared before flipProgress is reset. The setter's
        // notifyFlipProgress then sees NO_TARGET and sends no reset event, and the transforms show
        // only the current page at offset 0.
        animator = null
        flipTarget = NO_TARGET
        if (reached) {
            current = target
        }
        flipProgress = 0f
        populate()
        if (reached) {
            pageSelectedListeners.toList().forEach { it(target, flipUserTriggered) }
            trackPages()
        }
        changeScrollState(ScrollState.IDLE)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
        // Every child is measured exactly to the padded content area, so all pages and edge views
        // are the same size.
        val childWidth = MeasureSpec.makeMeasureSpec(max(0, measuredWidth - paddingLeft - paddingRight), MeasureSpec.EXACTLY)
        val childHeight = MeasureSpec.makeMeasureSpec(max(0, measuredHeight - paddingTop - paddingBottom), MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            getChildAt(i).measure(childWidth, childHeight)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // All children sit at the same top-left padding corner; only translation in
            // applyFlipTransforms separates them on screen.
            child.layout(paddingLeft, paddingTop, paddingLeft + child.measuredWidth, paddingTop + child.measuredHeight)
        }
        applyFlipTransforms()
    }

    override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With no adapter, an empty adapter, or a flip settling, no touches are taken.
        if (!canDrag()) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                trackVelocity(ev, reset = true)
                // With blocking on, the parent may take gestures only on the first page; from page
                // 1 onward it is told not to intercept.
                if (blockParentTouches && current > 0) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                trackVelocity(ev)
                maybeStartDrag(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                recycleVelocity()
                dragging = false
            }
        }
        // Interception starts once a drag begins, so children get the down event but lose the rest
        // of the gesture.
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!canDrag()) return false
        // The velocity tracker is reset on every down, so each gesture is measured on its own.
        trackVelocity(ev, reset = ev.actionMasked == MotionEvent.ACTION_DOWN)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                if (blockParentTouches && current > 0) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    maybeStartDrag(ev)
                }
                if (dragging) {
                    // The delta is measured from dragOrigin; a negative value means the finger
                    // moves towards the next page.
                    drag(alongAxis(ev.x, ev.y) - dragOrigin)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    val tracker = velocityTracker
                    tracker?.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    // Velocity is in pixels per second along the flip axis, capped at the system
                    // maximum fling speed.
                    val velocity = if (orientation == Orientation.HORIZONTAL) tracker?.xVelocity ?: 0f else tracker?.yVelocity ?: 0f
                    release(velocity)
                }
                dragging = false
                recycleVelocity()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    // A cancel releases with zero velocity, so only the progress (more or less
                    // than 0.5) decides the outcome.
                    release(0f)
                }
                dragging = false
                recycleVelocity()
            }
        }
        // Always true, so this view keeps getting the rest of the gesture once it has it.
        return true
    }

    public override fun onSaveInstanceState(): Parcelable {
        // Only the current page index is saved.
        return SavedState(super.onSaveInstanceState()).also { it.pageIndex = current }
    }

    public override fun onRestoreInstanceState(state: Parcelable?) {
        // State that is not a SavedState goes straight to the superclass.
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        if (flipAdapter != null) {
            setCurrentPage(state.pageIndex, false)
        } else {
            restoredPageIndex = state.pageIndex
        }
    }

    private fun canDrag(): Boolean {
        val adapter = flipAdapter ?: return false
        // While SETTLING, no new drag can begin until the running animation ends.
        return adapter.pagerAdapter.count > 0 && scrollState != ScrollState.SETTLING
    }

    private fun alongAxis(x: Float, y: Float): Float = if (orientation == Orientation.HORIZONTAL) x else y

    private fun maybeStartDrag(ev: MotionEvent) {
        val dx = ev.x - downX
        val dy = ev.y - downY
        val along = if (orientation == Orientation.HORIZONTAL) dx else dy
        val across = if (orientation == Orientation.HORIZONTAL) dy else dx
        // Drag starts only when motion along the axis passes the slop and exceeds the cross
        // motion. Vertically with a slop of 16, dy 30 and dx 10 starts a drag, while dy 30 and dx
        // 40 does not.
        if (abs(along) > touchSlop && abs(along) > abs(across)) {
            dragging = true
            // Example: down at y 500 with slop 16, moving up gives an origin of 484, so the delta
            // is still 0 at y 484.
            dragOrigin = alongAxis(downX, downY) + if (along > 0) touchSlop else -touchSlop
            flipUserTriggered = true
            parent?.requestDisallowInterceptTouchEvent(true)
            changeScrollState(ScrollState.DRAGGING)
        }
    }

    private fun drag(delta: Float) {
        val count = flipAdapter?.pagerAdapter?.count ?: return
        val size = pageSize()
        if (size <= 0) return
        // A finger moving towards the start of the axis (up or left) targets the next page, and
        // the other way targets the previous one.
        val target = if (delta < 0) current + 1 else current - 1
        val isEdge = target < 0 || target >= count
        // At an end with no edge view, the drag does nothing, and any flip shown so far is dropped
        // back to the current page.
        if (isEdge && edgeView(target, count) == null) {
            if (flipTarget != NO_TARGET) {
                flipProgress = 0f
                flipTarget = NO_TARGET
                applyFlipTransforms()
            }
            return
        }
        // Reversing direction mid-drag restarts progress from 0 towards the other neighbour.
        if (target != flipTarget) {
            flipProgress = 0f
            startFlipTowards(target)
        }
        val progress = abs(delta) / size
        // Example with size 1000: a delta of -300 on a middle page gives progress 0.3. At the
        // leading edge, a delta of 300 gives min(0.5, 0.15) = 0.15, and the listener gets 0.3 with
        // overThreshold false, since 0.25 needs a 500 px pull.
        flipProgress = if (isEdge) min(MAX_OVER_FLIP, progress * OVER_FLIP_RESISTANCE) else min(1f, progress)
        if (isEdge) {
            edgeListener(target)?.onOverFlip(flipProgress / MAX_OVER_FLIP, flipProgress >= OVER_FLIP_THRESHOLD)
        }
    }

    private fun release(velocity: Float) {
        val count = flipAdapter?.pagerAdapter?.count ?: 0
        val target = flipTarget
        // No target means the drag never began a flip, for example at an end without an edge view,
        // so the view just goes idle.
        if (target == NO_TARGET) {
            changeScrollState(ScrollState.IDLE)
            return
        }
        changeScrollState(ScrollState.SETTLING)
        // Edge flips always spring back to 0; the listener only learns whether the pull passed the
        // threshold.
        if (target < 0 || target >= count) {
            edgeListener(target)?.onOverFlipReleased(flipProgress >= OVER_FLIP_THRESHOLD)
            animateFlip(0f)
            return
        }
        // Flipping to a later page means the finger moves in the negative direction, so the
        // velocity is negated. A positive towardsTarget therefore always means a fling towards the
        // target.
        val towardsTarget = if (target > current) -velocity else velocity
        // A fast fling decides by its direction; otherwise the distance decides. A slow release
        // completes at progress 0.6 and returns at 0.4, while a fast fling towards the target
        // completes even at 0.3.
        val complete = if (abs(velocity) > minFlingVelocity) towardsTarget > 0 else flipProgress > 0.5f
        animateFlip(if (complete) 1f else 0f)
    }

    private fun startFlipTowards(target: Int) {
        flipTarget = target
        val adapter = flipAdapter ?: return
        // Only real positions not already loaded are instantiated; edge targets use the edge
        // views.
        if (target in 0 until adapter.pagerAdapter.count && adapter.pages.none { it.position == target }) {
            adapter.pagerAdapter.startUpdate(this)
            adapter.pages.add(ItemInfo(adapter.pagerAdapter.instantiateItem(this, target), target))
            adapter.pagerAdapter.finishUpdate(this)
        }
        applyFlipTransforms()
    }

    private fun animateFlip(to: Float) {
        // Duration scales with the distance left: going from 0.3 to 1 takes 0.7 × 350 = 245 ms,
        // and going back to 0 takes 105 ms.
        val duration = (abs(to - flipProgress) * FLIP_DURATION_MS).toLong()
        val flipAnimator = ObjectAnimator.ofFloat(this, FLIP_PROGRESS, flipProgress, to)
        // At least 1 ms, so even a zero-distance animation still runs and ends.
        flipAnimator.duration = max(1L, duration)
        flipAnimator.interpolator = DecelerateInterpolator()
        flipAnimator.addListener(AnimationEndListener(flipAnimator, this))
        animator = flipAnimator
        flipAnimator.start()
    }

    private fun endFlip() {
        // end() jumps the animation to its final value; the fields are then cleared and any flip
        // left is dropped at 0.
        animator?.end()
        animator = null
        if (flipTarget != NO_TARGET) {
            flipProgress = 0f
            flipTarget = NO_TARGET
            applyFlipTransforms()
            changeScrollState(ScrollState.IDLE)
        }
        dragging = false
    }

    /** Tells the views of the loaded pages which one is on screen (ViewTracker), as a page's ads count what is seen. */
    private fun trackPages() {
        // Each loaded page's view is marked active only when its position is the current index.
        flipAdapter?.pages?.forEach { ViewTracker.setActive(pageView(it.position), it.position == current) }
    }

    private fun updatePages() {
        val adapter = flipAdapter ?: return
        // populate runs inside the adapter's update pair, and onFlipFinished sets the primary item
        // before finishUpdate.
        adapter.onFlipFinishing(this)
        populate()
        adapter.onFlipFinished(this)
    }

    private fun populate() {
        val adapter = flipAdapter ?: return
        val count = adapter.pagerAdapter.count
        // Example: current 5, limit 1 and count 10 keep pages 4 to 6, while current 0 keeps 0 to
        // 1. With count 0, last is -1 and nothing is added.
        val first = max(0, current - pageLimit)
        val last = min(count - 1, current + pageLimit)
        val iterator = adapter.pages.iterator()
        while (iterator.hasNext()) {
            val page = iterator.next()
            if (page.position < first || page.position > last) {
                // The flip target is kept even outside the window, so an animated jump to a
                // distant page keeps its view until finishFlip trims it.
                if (page.position != flipTarget) {
                    adapter.pagerAdapter.destroyItem(this, page.position, page.obj)
                    iterator.remove()
                }
            }
        }
        for (position in first..last) {
            if (adapter.pages.none { it.position == position }) {
                adapter.pages.add(ItemInfo(adapter.pagerAdapter.instantiateItem(this, position), position))
            }
        }
        applyFlipTransforms()
    }

    private fun dataSetChanged() {
        val adapter = flipAdapter ?: return
        endFlip()
        val count = adapter.pagerAdapter.count
        adapter.pagerAdapter.startUpdate(this)
        var newCurrent = current
        val iterator = adapter.pages.iterator()
        while (iterator.hasNext()) {
            val page = iterator.next()
            // POSITION_UNCHANGED keeps a page and POSITION_NONE destroys it. Any other value moves
            // the page, and current follows its own page's move.
            when (val newPosition = adapter.pagerAdapter.getItemPosition(page.obj)) {
                PagerAdapter.POSITION_UNCHANGED -> Unit
                PagerAdapter.POSITION_NONE -> {
                    adapter.pagerAdapter.destroyItem(this, page.position, page.obj)
                    iterator.remove()
                }
                else -> {
                    if (page.position == current) {
                        // If the current page's object is now reported at 3, current becomes 3.
                        newCurrent = newPosition
                    }
                    page.position = newPosition
                }
            }
        }
        // When the data shrinks, pages still positioned at or beyond the new count are destroyed.
        adapter.pages.filter { it.position >= count }.forEach {
            adapter.pagerAdapter.destroyItem(this, it.position, it.obj)
            adapter.pages.remove(it)
        }
        adapter.pagerAdapter.finishUpdate(this)
        // current is clamped to the new range, becoming 0 when the adapter is empty.
        current = newCurrent.coerceIn(0, max(0, count - 1))
        updatePages()
        requestLayout()
    }

    private fun changeScrollState(state: ScrollState) {
        // Listeners hear only real changes of state, not repeats.
        if (scrollState != state) {
            scrollState = state
            scrollStateListeners.toList().forEach { it(state) }
        }
    }

    private fun notifyFlipProgress() {
        val count = flipAdapter?.pagerAdapter?.count ?: return
        // Edge flips, with a target of -1 or the page count, never reach progress listeners.
        if (flipTarget in 0 until count) {
            flipProgressListeners.toList().forEach { it(flipProgress, current, flipTarget) }
        }
    }

    private fun pageSize(): Int = if (orientation == Orientation.HORIZONTAL) {
        width - paddingLeft - paddingRight
    } else {
        height - paddingTop - paddingBottom
    }

    /**
     * Position -1 maps to the leading view and the page count maps to the trailing view.
     */
    private fun edgeView(position: Int, count: Int): View? = when {
        position < 0 -> leadingView
        position >= count -> trailingView
        else -> null
    }

    private fun edgeListener(position: Int): OverFlipListener? = if (position < 0) leadingListener else trailingListener

    private fun addEdgeView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view, view.layoutParams ?: generateDefaultLayoutParams())
    }

    private fun pageView(position: Int): View? {
        val adapter = flipAdapter ?: return null
        val count = adapter.pagerAdapter.count
        // Positions outside the page range resolve to the edge views, or to null when none is set.
        if (position < 0 || position >= count) return edgeView(position, count)
        val page = adapter.pages.firstOrNull { it.position == position } ?: return null
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Edge views are skipped so an adapter object can never be matched to one of them.
            if (child !== leadingView && child !== trailingView && adapter.pagerAdapter.isViewFromObject(child, page.obj)) {
                return child
            }
        }
        return null
    }

    private fun applyFlipTransforms() {
        val size = pageSize().toFloat()
        val count = flipAdapter?.pagerAdapter?.count ?: 0
        val currentView = if (current in 0 until count) pageView(current) else null
        val targetView = if (flipTarget != NO_TARGET) pageView(flipTarget) else null
        // Direction is +1 when the target comes after current. With size 1000 and progress 0.25
        // towards the next page, current sits at -250 and the target at +750. With no target,
        // progress is 0, so current sits at 0.
        val direction = if (flipTarget > current) 1f else -1f
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val offset = when {
                child === currentView -> -direction * flipProgress * size
                child === targetView -> direction * (1f - flipProgress) * size
                else -> null
            }
            if (offset == null) {
                // Every other child is hidden, including loaded neighbours and unused edge views.
                child.visibility = View.INVISIBLE
            } else {
                child.visibility = View.VISIBLE
                if (orientation == Orientation.HORIZONTAL) child.translationX = offset else child.translationY = offset
            }
        }
    }

    private fun trackVelocity(ev: MotionEvent, reset: Boolean = false) {
        if (reset) recycleVelocity()
        // The tracker is obtained lazily and recycled on up, cancel or a reset.
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(ev)
    }

    private fun recycleVelocity() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /**
     * Saves only the page index on top of the superclass state.
     */
    internal class SavedState : BaseSavedState {
        var pageIndex = 0

        constructor(superState: Parcelable?) : super(superState)

        private constructor(source: Parcel) : super(source) {
            pageIndex = source.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(pageIndex)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState = SavedState(source)
                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * Int.MIN_VALUE cannot clash with -1 or the page count, which are used as edge targets.
         */
        private const val NO_TARGET = Int.MIN_VALUE
        private const val FLIP_DURATION_MS = 350f
        /**
         * Edge progress is capped at half a page, and drag applies the 0.5 resistance before this
         * cap.
         */
        private const val MAX_OVER_FLIP = 0.5f
        private const val OVER_FLIP_RESISTANCE = 0.5f
        private const val OVER_FLIP_THRESHOLD = 0.25f

        private val FLIP_PROGRESS = object : Property<FlipView, Float>(Float::class.javaObjectType, "flipProgress") {
            override fun get(view: FlipView): Float = view.flipProgress
            override fun set(view: FlipView, value: Float) {
                view.flipProgress = value
            }
        }
    }
}
