package flipboard.app.flipping;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

import app.android.util.BottomSheetUtil;

/**
 * A view whose flippable pages are turned by dragging: a GL layer on top draws the moving pages from screenshots.
 */
public abstract class BaseFlipView extends FrameLayout {

    /** Fastest angular speed (radians per ms) a released page is thrown with. */
    private static final float MAX_RELEASE_VELOCITY = 0.1f;

    protected final GLSurfaceView glView;
    protected final PageRenderer renderer;

    /** Index of the flippable page currently shown. */
    protected int currentIndex;
    /** Highest page count the user has flipped through. */
    protected int maxIndexReached;
    /** True from the moment a page is grabbed until every moving page has settled. */
    protected boolean flipping;
    /** True once a flip has been committed and until it has finished. */
    protected boolean flipRequested;
    /** Whether the bookend before the first page shows its flip-to-refresh label. */
    protected boolean frontFacing = true;
    protected long lastFlipTime;
    /** Number of pages still animating; texture work waits for them. */
    protected final AtomicInteger busyCount = new AtomicInteger();
    protected boolean portrait;
    protected int pageWidth;
    protected int pageHeight;
    /** A released page falls back unless the finger moved at least this far from where it went down. */
    protected int cancelDistance;

    private final int touchSlop;
    private FlipManager.FlipDirection flipDirection;
    private Page dragPage;
    private FlipManager.FlipDirection dragDirection;
    private boolean gestureDecided;
    private float downX;
    private float downY;
    private float dragStartPosition;
    private float dragStartAngle;
    private long lastMoveTime;
    private float velocity;

    public BaseFlipView(Context context, boolean reversed, Drawable frontDrawable, Drawable backDrawable) {
        super(context);
        glView = new GLSurfaceView(context);
        renderer = new PageRenderer(this, context, reversed, frontDrawable, backDrawable);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setZOrderOnTop(true);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        cancelDistance = touchSlop;
    }

    protected abstract int getDesiredNumberOfTextures();

    public abstract int getNumberOfPages();

    /** Takes a screenshot of the page at the index, or null if none can be made now. */
    public abstract PageSnapshot getPageTexture(int index);

    /** Whether the page at the index should get a fresh screenshot. */
    protected abstract boolean isPageReady(Page page, int pageIndex);

    protected abstract void runTextureCheck();

    /** Called on the UI thread once a flip has reached its page. */
    public abstract void onFlipStart(FlipManager.FlipDirection direction);

    /** Called on the UI thread when a released page goes on to the next or previous page. */
    public abstract void completeFlip(FlipManager.FlipDirection direction);

    public abstract PageContainer getCurrentView();

    protected abstract PageContainer getNextView();

    protected abstract PageContainer getPreviousView();

    public int getCurrentViewIndex() {
        return currentIndex;
    }

    public int getRunningFlips() {
        return busyCount.get();
    }

    public boolean isAttached() {
        return isAttachedToWindow();
    }

    protected int getCancelDistance() {
        return cancelDistance;
    }

    protected boolean canFlipToRefresh() {
        return frontFacing;
    }

    /** Called when the bookend before the first page is flipped past half way and released. */
    protected void onFlipToRefresh() {
    }

    public void setShouldHaveFlipToRefresh(boolean shouldHaveFlipToRefresh) {
        frontFacing = shouldHaveFlipToRefresh;
        StartPage startPage = (StartPage) renderer.getStartPage();
        if (startPage != null) {
            startPage.setFacing(shouldHaveFlipToRefresh);
        }
    }

    protected boolean computePortrait() {
        return getHeight() > getWidth();
    }

    /** Whether the view is still waiting for its first layout. */
    protected boolean isLoading() {
        return pageWidth == 0 || pageHeight == 0;
    }

    /** Whether the current page has its texture, or a screenshot waiting to become one. */
    protected boolean isReady() {
        Page page = renderer.getPage(currentIndex);
        return page != null && (page.hasTexture() || page.hasBitmap());
    }

    protected void setupLayers() {
        renderer.setMaxTextures(getDesiredNumberOfTextures());
        renderer.enableBitmaps();
        glView.requestRender();
    }

    protected void refreshVisibility() {
        glView.requestRender();
    }

    /** Replaces the texture of the page at the index with a fresh screenshot. */
    protected void resetPage(int index) {
        Page page = renderer.getPage(index);
        if (page != null) {
            page.setBitmap(getPageTexture(index));
        }
    }

    /**
     * Picks the page a drag in the direction moves (the bookends included) and holds it for the finger,
     * or returns null if no flip can start.
     */
    protected Page createFlipPage(FlipManager.FlipDirection direction, float firstTouchX, float firstTouchY, boolean leftEdge) {
        int count = getNumberOfPages();
        if (count == 0) {
            return null;
        }
        int index = direction == FlipManager.FlipDirection.NEXT ? currentIndex : currentIndex - 1;
        if (index < 0 && !canFlipToRefresh()) {
            return null;
        }
        renderer.lock("createFlipPage");
        try {
            Page page = renderer.getPage(index);
            if (page == null) {
                return null;
            }
            for (int i = index; i <= index + 1; i++) {
                if (i >= 0 && i < count && isPageReady(renderer.getPage(i), i)) {
                    resetPage(i);
                }
            }
            if (!page.hasContent) {
                page.hasContent = true;
                busyCount.incrementAndGet();
            }
            page.setLoaded(true);
            flipping = true;
        } finally {
            renderer.unlock();
        }
        FlipManager.notifyFlipStarted((FlipTransitionView) this, direction);
        refreshVisibility();
        return renderer.getPage(index);
    }

    void setFlipDirection(FlipManager.FlipDirection direction) {
        flipDirection = direction;
    }

    /** Called by a released page with whether it goes on to the next or previous page. */
    void setFlipping(boolean flipping) {
        if (flipping) {
            this.flipping = true;
            completeFlip(flipDirection);
        }
    }

    /** Called by the renderer (usually on the GL thread) when a committed flip has reached its page. */
    void onFlipFinished(final FlipManager.FlipDirection direction) {
        BottomSheetUtil.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flipRequested = false;
                lastFlipTime = System.currentTimeMillis();
                onFlipStart(direction);
            }
        });
    }

    /** Called by the renderer (usually on the GL thread) when a moving page has come to rest. */
    void onPageSettled(Page page) {
        BottomSheetUtil.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (busyCount.decrementAndGet() <= 0) {
                    busyCount.set(0);
                    flipping = false;
                    lastFlipTime = System.currentTimeMillis();
                    refreshVisibility();
                    runTextureCheck();
                    FlipManager.notifyFlipsIdle((FlipTransitionView) BaseFlipView.this);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pageWidth = w;
        pageHeight = h;
        portrait = computePortrait();
        renderer.markSizeChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.removeBitmaps();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackTouch(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /** Follows a drag along the flip axis; returns true while a page is held by the finger. */
    private boolean trackTouch(MotionEvent ev) {
        float position = portrait ? ev.getY() : ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (dragPage == null) {
                    downX = ev.getX();
                    downY = ev.getY();
                    gestureDecided = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPage == null && !gestureDecided) {
                    float along = portrait ? ev.getY() - downY : ev.getX() - downX;
                    float across = portrait ? ev.getX() - downX : ev.getY() - downY;
                    if (Math.abs(along) > touchSlop && Math.abs(along) > Math.abs(across)) {
                        gestureDecided = true;
                        dragDirection = along < 0 ? FlipManager.FlipDirection.NEXT : FlipManager.FlipDirection.PREVIOUS;
                        boolean leftEdge = (portrait ? downY : downX) < (portrait ? getHeight() : getWidth()) / 2f;
                        dragPage = createFlipPage(dragDirection, downX, downY, leftEdge);
                        if (dragPage != null) {
                            dragStartPosition = position;
                            dragStartAngle = dragPage.getAngle();
                            lastMoveTime = ev.getEventTime();
                            velocity = 0;
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    } else if (Math.abs(across) > touchSlop) {
                        gestureDecided = true;
                    }
                }
                if (dragPage != null) {
                    int span = portrait ? getHeight() : getWidth();
                    float previousAngle = dragPage.getAngle();
                    dragPage.setAngle(dragStartAngle + (float) Math.PI * (position - dragStartPosition) / Math.max(span, 1));
                    long elapsed = Math.max(1, ev.getEventTime() - lastMoveTime);
                    velocity = (dragPage.getAngle() - previousAngle) / elapsed;
                    lastMoveTime = ev.getEventTime();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPage != null) {
                    float moved = portrait ? ev.getY() - downY : ev.getX() - downX;
                    boolean cancelled = ev.getActionMasked() == MotionEvent.ACTION_CANCEL || Math.abs(moved) < getCancelDistance();
                    releaseFlipPage(dragPage, dragDirection, cancelled);
                    dragPage = null;
                    return true;
                }
                break;
        }
        return dragPage != null;
    }

    /** Lets go of the page: it is thrown on with the drag's speed, or falls back at the bookends or when cancelled. */
    private void releaseFlipPage(Page page, FlipManager.FlipDirection direction, boolean cancelled) {
        boolean next = direction == FlipManager.FlipDirection.NEXT;
        boolean bookend = page.pageNumber < 0 || (next ? getNextView() : getPreviousView()) == null;
        page.setLoaded(false);
        if (page.pageNumber < 0 && !cancelled && page.getAngle() > Math.PI / 2) {
            onFlipToRefresh();
        }
        float releaseVelocity = velocity;
        if (bookend || cancelled) {
            // thrown back towards where it came from, so the flip does not complete
            releaseVelocity = next ? MAX_RELEASE_VELOCITY : -MAX_RELEASE_VELOCITY;
        }
        page.flip(direction, true, releaseVelocity);
        glView.requestRender();
    }
}
