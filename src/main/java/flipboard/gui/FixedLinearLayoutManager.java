/*
 * When either measure spec is not EXACTLY, onMeasure measures adapter items one by one along the
 * orientation, using views from the recycler. It sums their sizes on the main axis, takes the
 * cross size from the first item, and stops once the main-axis limit is reached. The totals plus
 * padding become the measured size, clamped to any limits. The childSize buffer is shared across
 * calls and holds the last measured item's size. That size is what gets added for items that are
 * not measured, and setOrientation clears it so cacheChildSize can seed it again.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

/**
 * LinearLayoutManager that measures its children itself when it is not sized exactly in both dimensions.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {

    /**
     * Looked up once and shared by all instances. Lookup or access failure turns reflection off
     * for the rest of the process.
     */
    private static Field insetsDirtyField;
    private static boolean reflectionEnabled = true;
    /**
     * [width, height] of the last measured child, including margins and decorations. Positions
     * that measureChild skips or cannot fetch add this value again.
     */
    private final int[] childSize = new int[2];
    private final Rect childDecorRect = new Rect();
    /**
     * Over-scroll mode that the RecyclerView's over-scroll handling depends on
     */
    private int overScrollOrientation = View.OVER_SCROLL_ALWAYS;
    private final RecyclerView recyclerView = null;
    private boolean measureDisabled;

    public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private void skipChild(int index) {
        /*
         * Children beyond the state's item count are neither laid out nor measured.
         */
    }

    /**
     * Seeds childSize only when both entries are 0, meaning first use or after an orientation
     * change. For example, a vertical list 1080 wide is seeded with {1080, 100}, so an unmeasured
     * item counts as 100 px tall. The arguments are sizes, not specs.
     */
    private void cacheChildSize(int widthSpec, int heightSpec, boolean isVertical) {
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (isVertical) {
                childSize[0] = widthSpec;
                childSize[1] = 100;
            } else {
                childSize[0] = 100;
                childSize[1] = heightSpec;
            }
        }
    }

    /**
     * Sets the field named by the string to true on the given params. The first failure disables
     * every later call.
     */
    private static void markInsetsDirty(RecyclerView.LayoutParams lp) {
        if (!reflectionEnabled) {
            return;
        }
        try {
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("c");
                insetsDirtyField.setAccessible(true);
            }
            insetsDirtyField.set(lp, true);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            disableReflection();
        }
    }

    private static int unspecifiedMeasureSpec() {
        // Size 0 with mode UNSPECIFIED. It is passed for the scrolling axis so each child can
        // report its natural length.
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * An out-of-range position returns early and leaves childSize unchanged, so the caller adds
     * the previous item's size again. The view is recycled after measuring, so layout can reuse
     * it.
     */
    private void measureChild(RecyclerView.Recycler recycler, int index, int widthSize,
                              int heightSize, int[] childSize) {

        final View view;

        try {
            view = recycler.getViewForPosition(index);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

        // Sum of paddings and margins
        final int pW = getPaddingLeft() + getPaddingRight();
        final int pH = getPaddingTop() + getPaddingBottom();
        final int mW = lp.leftMargin + lp.rightMargin;
        final int mH = lp.topMargin + lp.bottomMargin;

        markInsetsDirty(lp);
        // Decoration sizes are read only after the decorations for this child are computed into
        // childDecorRect.
        calculateItemDecorationsForChild(view, childDecorRect);

        final int dW = getRightDecorationWidth(view) + getLeftDecorationWidth(view);
        final int dH = getTopDecorationHeight(view) + getBottomDecorationHeight(view);

        // For example, a parent width of 1080 with 32 padding, 16 margins and no decorations
        // leaves 1032 for the child. For the scrolling axis, canScroll lets getChildMeasureSpec
        // return UNSPECIFIED for wrap_content or match_parent children.
        final int widthSpec = getChildMeasureSpec(widthSize, pW + mW + dW, lp.width, canScrollHorizontally());
        final int heightSpec = getChildMeasureSpec(heightSize, pH + mH + dH, lp.height, canScrollVertically());

        view.measure(widthSpec, heightSpec);

        childSize[0] = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
        childSize[1] = getDecoratedMeasuredHeight(view) + lp.bottomMargin + lp.topMargin;

        markInsetsDirty(lp);
        recycler.recycleView(view);
    }

    private static void disableReflection() {
        reflectionEnabled = false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        final boolean hasWidthLimit = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasHeightLimit = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean isExactlyWidth = widthMode == View.MeasureSpec.EXACTLY;
        final boolean isExactlyHeight = heightMode == View.MeasureSpec.EXACTLY;

        final int pWidth = getPaddingLeft() + getPaddingRight(); // Internal padding in view only
        final int pHeight = getPaddingTop() + getPaddingBottom(); // Internal padding in view only

        int width = 0;
        int height = 0;

        // Block of optimization for EXACTLY sized widthCanvas
        if (isExactlyWidth && isExactlyHeight) {
            // Exact sizes in both directions need no item measuring, so the default measuring is
            // used.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean isVertical = getOrientation() == VERTICAL;

        final int unspecified = unspecifiedMeasureSpec();

        cacheChildSize(widthSize, heightSize, isVertical);

        // Views are taken straight from the recycler during measuring, so its scrap is cleared
        // first.
        recycler.clear();

        final int state_itemCount = state.getItemCount();
        // The loop covers the adapter's count. Positions at or past the state's count are not
        // measured but still add the cached childSize.
        final int adapter_itemCount = getItemCount();

        // Measure children
        for (int i = 0; i < adapter_itemCount; i++) {
            // Start point of measurement
            if (isVertical) {

                // Measure children if not disabled
                if (!measureDisabled) {

                    if (i < state_itemCount) {
                        // For example, items 200, 150 and 300 tall with AT_MOST 400 give sums of
                        // 200, 350 and then 650, which stops the loop. The measured height becomes
                        // min(650 + padding, 400) = 400.
                        measureChild(recycler, i, widthSize, unspecified, childSize);
                    } else {
                        skipChild(i);
                    }
                }

                // Sum the height
                height += childSize[1];

                // Determine the width after child measurement
                if (i == 0) {
                    // The cross-axis size comes from the first item only, so a wider later item
                    // does not widen the list.
                    width = childSize[0];
                }

                // Early termination
                if (hasHeightLimit && height >= heightSize) {
                    break;
                }

            } // End point of measurement
            else {

                // Measure children if not disabled
                if (!measureDisabled) {

                    if (i < state_itemCount) {
                        measureChild(recycler, i, unspecified, heightSize, childSize);
                    } else {
                        skipChild(i);
                    }
                }

                // Sum the width
                width += childSize[0];

                // Determine the height after child measurement
                if (i == 0) {
                    height = childSize[1];
                }

                // Early termination
                if (hasWidthLimit && width >= widthSize) {
                    break;
                }
            }
        }

        // Define measured dimension of view
        int measuredWidth;
        int measuredHeight;

        // Height dimension handling
        if (isExactlyHeight) {
            // An exact height keeps the spec size. Otherwise the summed content plus padding is
            // used, clamped to the limit when there is one.
            measuredHeight = heightSize;
        } else {

            // Sum with paddings and limit
            measuredHeight = height + pHeight;
            if (hasHeightLimit) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }

        // Width dimension handling
        if (isExactlyWidth) {
            // Width follows the same rule as height: the exact spec size, or content plus padding
            // clamped to any limit.
            measuredWidth = widthSize;
        } else {

            // Sum with paddings and limit
            measuredWidth = width + pWidth;
            if (hasWidthLimit) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        if (recyclerView != null && overScrollOrientation == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            // Handle scrolling status
            boolean isContentLessThanContainer = (isVertical &&
                    (!hasHeightLimit || measuredHeight < heightSize)) ||
                    (!isVertical && (!hasWidthLimit || measuredWidth < widthSize));

            recyclerView.setOverScrollMode(isContentLessThanContainer ?
                    RecyclerView.OVER_SCROLL_NEVER :
                    RecyclerView.OVER_SCROLL_ALWAYS);
        }
    }

    @Override
    public void setOrientation(int orientation) {

        // Reset measurement for different orientation
        if (childSize != null && getOrientation() != orientation) {
            childSize[0] = 0;
            childSize[1] = 0;
        }
        super.setOrientation(orientation);
    }
}
