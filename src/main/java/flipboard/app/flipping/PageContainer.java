/*
 * Wraps one page view in a ViewGroup and tracks when that page needs redrawing. The page is either
 * given to the constructor or created lazily through the generator by ensureChild. The visible
 * flag gates drawing, touch and hover dispatch, opacity and Z. Invalidations from descendants set
 * pendingInvalidate, forceRedraw and the timestamps, which the parent FlipTransitionView can read.
 * On the first invalidation after pendingInvalidate was false, the parent gets a texture check and
 * the renderer's page at childIndex is marked as needing a new bitmap. The parent must be a
 * FlipTransitionView, because both invalidation paths cast getParent() to it.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import listeners.ActiveStateListener;

public class PageContainer extends ViewGroup implements ActiveStateListener {
    public interface PageGenerator {
        PageSource generateChild();
    }

    /**
     * True if the last draw() call actually drew this container, i.e. it was visible.
     */
    boolean drawing;

    /**
     * True if the parent view should redraw this container's texture
     * when it does decide to redraw
     */
    public boolean pendingInvalidate = true;

    /**
     * True if the parent view should unconditionally redraw this container's texture
     */
    public boolean forceRedraw = true;
    /**
     * Set only by markInvalidated in this class.
     */
    public boolean invalidated;
    /**
     * Wall-clock milliseconds of the latest invalidation. lastLargeInvalidateTime is updated only
     * when that invalidation set forceRedraw.
     */
    long lastInvalidateTime;
    long lastLargeInvalidateTime;
    PageSource child;
    private final PageGenerator childGenerator;
    /**
     * Display density, cached so that dirty rectangles can be converted from pixels to dp.
     */
    final float density;
    /**
     * Index passed to the renderer's getPage when marking this page's bitmap stale.
     */
    public int childIndex;
    private boolean visible = true;

    public PageContainer(Context context, PageSource page, PageGenerator childGenerator, int index) {
        super(context);
        this.child = page;
        this.childGenerator = childGenerator;
        // At least one source must exist, so ensureChild can always produce a child.
        if (page == null && childGenerator == null) {
            throw new IllegalArgumentException("Both child and childGenerator are null");
        }
        if (page != null) {
            addView(page.getView());
        }
        this.childIndex = index;
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
    }

    public void drawChild(Canvas canvas) {
        // Needs a non-null child, so call ensureChild first when the page may be generated lazily.
        child.drawPage(canvas, child.getCurrentPage());
    }

    /**
     * Returns true only when the child was created just now. Callers such as PageSnapshot use this
     * to decide whether to measure and lay out the child themselves.
     */
    public boolean ensureChild() {
        if (child == null) {
            child = childGenerator.generateChild();
            addView(child.getView());
            return true;
        }
        return false;
    }

    @Override
    public boolean onActiveStateChanged(boolean isActive) {
        return isActive;
    }

    public boolean isVisible() {
        return visible;
    }

    public void markInvalidated() {
        invalidated = true;
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return visible && super.dispatchHoverEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return visible && super.dispatchTouchEvent(ev);
    }

    public View getChild() {
        return child != null ? child.getView() : null;
    }

    @Override
    public void draw(Canvas canvas) {
        drawing = visible;
        if (drawing) {
            super.draw(canvas);
        }
    }

    @Override
    public float getZ() {
        // A visible container reports Z 1 instead of its own value.
        return visible ? 1f : super.getZ();
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // From SDK 26 on, this bookkeeping is done in onDescendantInvalidated instead.
        if (Build.VERSION.SDK_INT >= 26) {
            return super.invalidateChildInParent(location, dirty);
        }
        // True when no invalidation was pending before this call, so the parent is notified once
        // per pending cycle.
        boolean wasPendingInvalidate = !pendingInvalidate;
        long now = System.currentTimeMillis();
        pendingInvalidate = true;
        lastInvalidateTime = now;
        // If the total area of changes (in dp) is above a certain threshold, force a redraw.
        float widthInDp = dirty.width() / density;
        float heightInDp = dirty.height() / density;
        // For example, a 100×50 px dirty rect at density 2 is 50×25 dp, which is 1250 dp², above
        // 1000, so the texture is force-redrawn.
        if (widthInDp * heightInDp > 1000f) {
            lastLargeInvalidateTime = now;
            forceRedraw = true;
        }
        FlipTransitionView parent = (FlipTransitionView) getParent();
        // The superclass call runs before the parent is notified, so the normal invalidation still
        // propagates.
        ViewParent result = super.invalidateChildInParent(location, dirty);
        if (wasPendingInvalidate) {
            parent.scheduleTextureCheck();

            // Mark this page as needing a new bitmap
            Page p = parent.renderer.getPage(childIndex);
            if (p != null) {
                p.needsNewBitmap = true;
            }
        }
        return result;
    }

    @Override
    public boolean isOpaque() {
        // Reporting opaque only while visible tells the framework that content behind this
        // container need not be drawn.
        return visible;
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        if (Build.VERSION.SDK_INT >= 26) {
            boolean wasPendingInvalidate = !pendingInvalidate;
            long now = System.currentTimeMillis();
            pendingInvalidate = true;
            lastInvalidateTime = now;
            // On this path every invalidation counts as large, because no dirty rect is available
            // to measure.
            lastLargeInvalidateTime = now;
            forceRedraw = true;
            FlipTransitionView parent = (FlipTransitionView) getParent();
            if (wasPendingInvalidate) {
                parent.scheduleTextureCheck();

                // Mark this page as needing a new bitmap
                Page p = parent.renderer.getPage(childIndex);
                if (p != null) {
                    p.needsNewBitmap = true;
                }
            }
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return visible && super.onHoverEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            // Every child fills the whole container from its origin.
            getChildAt(i).layout(0, 0, width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            // Children get the container's own measure specs, so they size exactly like it.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setVisible(boolean visible) {
        // The view state must be changed on the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Wrong thread, setVisible must be called on the UI thread");
        }
        if (visible) {
            // The child is created before visible is set, so a visible container always has a
            // child to draw.
            ensureChild();
        }
        // invalidate runs only on an actual change, which avoids redundant redraws.
        if (this.visible != visible) {
            this.visible = visible;
            invalidate();
        }
    }
}
