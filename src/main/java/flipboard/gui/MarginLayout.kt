/*
 * Gives custom view groups margin-aware measuring and placing of children. The abstract layout
 * makes its children carry MarginLayoutParams. The companion's helpers cast to that type, measure
 * a child inside its parent's specs, and place it against an edge or centered. They return the
 * space used, so a caller can advance a running edge child by child. Each public helper that takes
 * a child skips null and GONE ones, returning 0 where it returns a size; the alias functions only
 * delegate.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

abstract class MarginLayout : ViewGroup {

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	/**
	 * Rejecting other params makes ViewGroup convert them through generateLayoutParams(p) on
	 * addView, so the helpers' casts hold for this layout's children.
	 */
	override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is ViewGroup.MarginLayoutParams

	override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

	override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams = ViewGroup.MarginLayoutParams(context, attrs)

	override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams = ViewGroup.MarginLayoutParams(p)

	override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
		// GONE children keep their previous measurement; null is accepted so optional children can
		// be passed in directly.
		if (child == null || child.visibility == View.GONE) return
		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
	}

	/**
	 * Measures as if siblings used no space; the parent's padding and the child's margins are
	 * still taken off by measureChildWithMargins.
	 */
	protected fun measureChildWithoutUsedSpace(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
		measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
	}

	companion object MarginLayoutUtils {

		/** The helpers themselves, for callers that write `MarginLayout.utils.x(...)` or `utils.x(...)`. */
		val utils: MarginLayoutUtils get() = this

		/**
		 * The height aliases return getOuterHeight and the width aliases return getOuterWidth, so
		 * each reports measured size plus margins, even those named measuredHeight or
		 * measuredWidth.
		 */
		@JvmStatic fun getMarginHeight(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun heightWithMargins(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun heightOf(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun childHeight(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun measuredHeightWithMargins(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun getHeightWithMargins(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun getMeasuredHeightWithMargins(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun measuredOuterHeight(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun getUsedHeight(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun measuredHeight(child: View?): Int = getOuterHeight(child)
		@JvmStatic fun getMarginWidth(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun widthWithMargins(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun widthOf(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun getWidthWithMargins(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun measuredWidthWithMargins(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun getMeasuredWidthWithMargins(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun measuredOuterWidth(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun getHorizontalMarginWidth(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun measureWidth(child: View?): Int = getOuterWidth(child)
		@JvmStatic fun measuredWidth(child: View?): Int = getOuterWidth(child)

		/**
		 * Each layout alias behaves exactly as its target: layoutTop, layoutBottom,
		 * layoutLeftAligned, layoutRightAligned or layoutCenter.
		 */
		@JvmStatic fun layoutChild(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(child, top, left, right, gravity)
		@JvmStatic fun layoutChildTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(child, top, left, right, gravity)
		@JvmStatic fun layoutChildFromTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(child, top, left, right, gravity)
		@JvmStatic fun layoutBelow(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(child, top, left, right, gravity)
		@JvmStatic fun layoutVertically(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutTop(child, top, left, right, gravity)
		@JvmStatic fun layoutWithGravity(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutBottom(child, bottom, left, right, gravity)
		@JvmStatic fun layoutGravity(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutBottom(child, bottom, left, right, gravity)
		@JvmStatic fun layoutChildAbove(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutBottom(child, bottom, left, right, gravity)
		@JvmStatic fun layoutChildBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutBottom(child, bottom, left, right, gravity)
		@JvmStatic fun layoutChildFromBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutBottom(child, bottom, left, right, gravity)
		@JvmStatic fun layoutLeft(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutLeftAligned(child, left, top, bottom, gravity)
		@JvmStatic fun layoutHorizontally(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutLeftAligned(child, left, top, bottom, gravity)
		@JvmStatic fun layoutRight(child: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int = layoutRightAligned(child, right, top, bottom, gravity)
		@JvmStatic fun layoutWithin(child: View?, l: Int, t: Int, r: Int, b: Int) = layoutCenter(child, l, t, r, b)
		@JvmStatic fun layoutChildInBounds(child: View?, l: Int, t: Int, r: Int, b: Int) = layoutCenter(child, l, t, r, b)

		@JvmStatic fun measureChildView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildNoPadding(child, widthMeasureSpec, heightMeasureSpec)
		@JvmStatic fun measureView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildNoPadding(child, widthMeasureSpec, heightMeasureSpec)
		@JvmStatic fun measureMarginChild(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildNoPadding(child, widthMeasureSpec, heightMeasureSpec)
		@JvmStatic fun measureChildWithSpecs(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildNoPadding(child, widthMeasureSpec, heightMeasureSpec)
		@JvmStatic fun measureViewWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) = measureWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)

		/**
		 * Returns the child's left edge. START and END resolve to LEFT or RIGHT by the child's
		 * layout direction, and anything else, including no gravity, centers the child between its
		 * margins. For example, parent 0..100, margins 10 and 10 and width 40 give 10 + (100 - 10
		 * - 40 - 10) / 2 = 30.
		 */
		@SuppressLint("RtlHardcoded")
		private fun computeHorizontalPosition(child: View, lp: ViewGroup.MarginLayoutParams, childWidth: Int, parentLeft: Int, parentRight: Int, gravity: Int): Int {
			val horizontalGravity = Gravity.getAbsoluteGravity(gravity, child.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
			var childPos = parentLeft
			when (horizontalGravity) {
				Gravity.RIGHT     -> return parentRight - lp.rightMargin - childWidth
				Gravity.LEFT      -> childPos += lp.leftMargin
				else              -> childPos += lp.leftMargin + (parentRight - parentLeft - lp.leftMargin - childWidth - lp.rightMargin) / 2
			}
			return childPos
		}

		/**
		 * Returns the top edge; gravity with neither TOP nor BOTTOM, such as 0 or CENTER_VERTICAL,
		 * centers the child between its vertical margins.
		 */
		private fun computeVerticalPosition(lp: ViewGroup.MarginLayoutParams, childHeight: Int, parentTop: Int, parentBottom: Int, gravity: Int): Int {
			val verticalGravity = gravity and Gravity.VERTICAL_GRAVITY_MASK
			return when (verticalGravity) {
				Gravity.TOP    -> parentTop + lp.topMargin
				Gravity.BOTTOM -> parentBottom - lp.bottomMargin - childHeight
				else           -> parentTop + lp.topMargin + (parentBottom - parentTop - lp.topMargin - childHeight - lp.bottomMargin) / 2
			}
		}

		/**
		 * Margins plus measured height, e.g. 4 + 50 + 6 = 60. It is only meaningful after
		 * measuring, and the params must be MarginLayoutParams or the cast throws.
		 */
		@JvmStatic
		fun getOuterHeight(child: View?): Int {
			var outerHeight = 0
			if (child != null && child.visibility != View.GONE) {
				val lp = child.layoutParams as ViewGroup.MarginLayoutParams
				outerHeight = lp.topMargin + child.measuredHeight + lp.bottomMargin
			}
			return outerHeight
		}

		@JvmStatic
		fun getOuterWidth(child: View?): Int {
			var outerWidth = 0
			if (child != null && child.visibility != View.GONE) {
				val lp = child.layoutParams as ViewGroup.MarginLayoutParams
				outerWidth = lp.leftMargin + child.measuredWidth + lp.rightMargin
			}
			return outerWidth
		}

		/**
		 * Centers the measured size in the box, then offsets it by the left and top margins: l 0,
		 * r 100, width 40 and left margin 10 give a left of 10 + 0 + 30 = 40. Returns nothing.
		 */
		fun layoutCenter(child: View?, l: Int, t: Int, r: Int, b: Int) {
			if (child != null && child.visibility != View.GONE) {
				val lp = child.layoutParams as ViewGroup.MarginLayoutParams
				val childWidth = child.measuredWidth
				val childHeight = child.measuredHeight
				val childLeft = lp.leftMargin + l + (r - l - childWidth) / 2
				val childTop = lp.topMargin + t + (b - t - childHeight) / 2
				child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
			}
		}

		/**
		 * Stacks upward and returns the outer height: bottom 500, margins 8 and 8 and height 100
		 * place the child at 392..492 and return 116, so the next bottom is 384.
		 */
		@JvmStatic
		fun layoutBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
			if (child != null && child.visibility != View.GONE) {
				val lp = child.layoutParams as ViewGroup.MarginLayoutParams
				val childWidth = child.measuredWidth
				val childHeight = child.measuredHeight
				val childLeft = computeHorizontalPosition(child, lp, childWidth, left, right, gravity)
				val childBottom = bottom - lp.bottomMargin
				child.layout(childLeft, childBottom - childHeight, childLeft + childWidth, childBottom)
				return lp.topMargin + childHeight + lp.bottomMargin
			}
			return 0
		}

		/**
		 * The end edge is the left in RTL and the right in LTR. The width is negated in LTR, so
		 * adding the result always moves toward the start: LTR end 300 with outer width 50 returns
		 * -50, and the next edge is 250.
		 */
		fun layoutEndOrStart(child: View?, end: Int, top: Int, bottom: Int, gravity: Int, isLayoutRtl: Boolean): Int = if (isLayoutRtl) layoutLeftAligned(child, end, top, bottom, gravity) else -layoutRightAligned(child, end, top, bottom, gravity)

		/**
		 * The left edge is left plus the left margin; returns the outer width for advancing left.
		 */
		@JvmStatic
		fun layoutLeftAligned(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
			if (child != null && child.visibility != View.GONE) {
				val lp = child.layoutParams as ViewGroup.MarginLayoutParams
				val childWidth = child.measuredWidth
				val childHeight = child.measuredHeight
				val childTop = computeVerticalPosition(lp, childHeight, top, bottom, gravity)
				val childLeft = lp.leftMargin + left
				child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
				return lp.leftMargin + childWidth + lp.rightMargin
			}
			return 0
		}

		/**
		 * The right edge is right minus the right margin; returns the same positive outer width.
		 */
		@JvmStatic
		fun layoutRightAligned(child: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
			if (child != null && child.visibility != View.GONE) {
				val lp = child.layoutParams as ViewGroup.MarginLayoutParams
				val childWidth = child.measuredWidth
				val childHeight = child.measuredHeight
				val childTop = computeVerticalPosition(lp, childHeight, top, bottom, gravity)
				val childRight = right - lp.rightMargin
				child.layout(childRight - childWidth, childTop, childRight, childTop + childHeight)
				return lp.leftMargin + childWidth + lp.rightMargin
			}
			return 0
		}

		/**
		 * Start-edge counterpart: the width is negated in RTL, where start is the right edge, so
		 * adding the result always moves toward the end.
		 */
		fun layoutStartOrEnd(child: View?, start: Int, top: Int, bottom: Int, gravity: Int, isLayoutRtl: Boolean): Int = if (isLayoutRtl) -layoutRightAligned(child, start, top, bottom, gravity) else layoutLeftAligned(child, start, top, bottom, gravity)

		/**
		 * Stacks downward: top 0, margins 5 and 5 and height 50 place the child at 5..55 and
		 * return 60, the next top.
		 */
		@JvmStatic
		fun layoutTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
			if (child != null && child.visibility != View.GONE) {
				val lp = child.layoutParams as ViewGroup.MarginLayoutParams
				val childWidth = child.measuredWidth
				val childHeight = child.measuredHeight
				val childLeft = computeHorizontalPosition(child, lp, childWidth, left, right, gravity)
				val childTop = top + lp.topMargin
				child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
				return lp.topMargin + childHeight + lp.bottomMargin
			}
			return 0

		}

		/**
		 * Unlike measureChildWithoutUsedSpace, this subtracts no parent padding, since no parent
		 * is consulted.
		 */
		fun measureChildNoPadding(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
			measureWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
		}

		/**
		 * Margins plus used space act as padding for getChildMeasureSpec: EXACTLY 300, margins 10
		 * and 10, widthUsed 30 and MATCH_PARENT give EXACTLY 250.
		 */
		fun measureWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
			if (child == null || child.visibility == View.GONE) return
			val lp = child.layoutParams as ViewGroup.MarginLayoutParams
			val childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
			val childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(parentHeightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
		}
	}

}
