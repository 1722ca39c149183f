/*
 * Shows a stack of PageContainer children one at a time and animates flips between them through a
 * GL renderer that holds one Page per container at the same index, plus a start and an end page.
 * The flippableViews list, the child views and the renderer pages must stay in index lockstep, so
 * each insert or removal renumbers childIndex and changes the renderer at the same position. Page
 * textures come from ScreenshotPool captures taken in throttled passes: scheduleTextureCheck and
 * postTextureCheck coalesce requests into texturePassTask, which runs runTextureCheck and
 * checkPageTexture within a small time budget and reposts itself while work remains. A flip inside
 * a multi-page container moves that container's page instead of currentIndex, and flip progress is
 * published through FlipManager.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;
import events.EditionChangedEvent;
import flipboard.app.flipping.PageContainer.PageGenerator;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Predicate;

public class FlipTransitionView extends BaseFlipView {

    final FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Counts texture-check requests since the last completed pass; only the request that raises it
     * from zero posts texturePassTask, and later ones make the running pass repost itself.
     */
    final AtomicInteger pendingRequests = new AtomicInteger();
    /**
     * Reused by every pass and cleared by reset.
     */
    private final FlipPassState passState = new FlipPassState();
    /**
     * Total size of the texture window around the current page, split into preloadRange pages
     * behind and the rest ahead.
     */
    private final int desiredTextureCount;
    private final int pageSize;
    private final String frontVertexCode;
    private final String frontFragmentCode;
    private final String backVertexCode;
    private final String backFragmentCode;
    private final int cacheId;

    protected final ArrayList<PageContainer> flippableViews;
    /**
     * Posted on each pre-draw; it clears the renderer's frame-ready flag while there are no
     * containers or the current one is still drawing.
     */
    Runnable deferredCheck;

    /**
     * Pages kept textured behind the current one; onFlipStart adapts it to the flip direction, and
     * the window ahead is desiredTextureCount minus this.
     */
    private int preloadRange = 1;
    private FlipManager.FlipDirection lastDirection;

    /**
     * Set by the attach and detach callbacks; texturePassTask only does work while it is true.
     */
    boolean attached;
    private final boolean backFacing;
    private final Typeface typeface;

    /**
     * A null view adds a container with no content.
     */
    public PageContainer addViewAtEnd(View v, PageGenerator pageGenerator) {
        return addFlippableView(-1, v == null ? null : new ViewPage(v), pageGenerator);
    }

    public static class Config {
        public int cacheKey, pageSizeValue;
        public Drawable frontDrawable;
        public Drawable backDrawable;

        public String frontFragmentName, frontVertexName, backFragmentName, backVertexName;
        public boolean backFacingFlag;

        public Typeface labelTypeface;
        public boolean reversed;
    }

    public FlipTransitionView(Context context, Config config) {
        super(context, config.reversed, config.frontDrawable, config.backDrawable);
        cacheId = config.cacheKey;
        pageSize = config.pageSizeValue;
        frontFragmentCode = config.frontFragmentName;
        frontVertexCode = config.frontVertexName;
        backFacing = config.backFacingFlag;
        backVertexCode = config.backVertexName;
        backFragmentCode = config.backFragmentName;
        typeface = config.labelTypeface;

        flippableViews = new ArrayList<>();
        desiredTextureCount = getDesiredNumberOfTextures();

        setChildrenDrawingOrderEnabled(true);

        deferredCheck = new Runnable() {
            @Override
            public void run() {
                if (flippableViews.isEmpty() || flippableViews.get(currentIndex).drawing) {
                    renderer.setFrameReady(false);
                }
            }
        };
    }

    public PageContainer addPagedContent(PageSource pagedContent, PageGenerator pageGen) {
        return addFlippableView(-1, pagedContent, pageGen);
    }

    /**
     * Synchronized with the other structural methods, so inserts, removals and index changes on
     * this object do not interleave. A negative index or one past the end appends.
     */
    public synchronized PageContainer addFlippableView(int index, PageSource content, PageGenerator pageGenerator) {

        BottomSheetUtil.trace("addFlippableView");

        // An insertion at or before the current position shifts the current container right, so
        // the index follows it: with 3 containers and currentIndex 1, inserting at 0 makes it 2.
        // The check runs before the index is normalized, so appending with -1 never moves it.
        if (index >= 0 && index <= currentIndex && !flippableViews.isEmpty()) {
            currentIndex++;
        }
        if (index < 0 || index > flippableViews.size()) {
            index = flippableViews.size();
        }
        boolean atEnd = index == flippableViews.size();

        PageContainer container = new PageContainer(getContext(), content, pageGenerator, index);
        // Only the very first container starts visible; later ones stay hidden until they become
        // current.
        container.setVisible(flippableViews.isEmpty());
        flippableViews.add(index, container);
        addView(container, index, childLayoutParams);

        // Containers after the insertion point move up one place and need their stored childIndex
        // updated.
        if (!atEnd) {
            for (int i = index + 1; i < flippableViews.size(); i++) {
                flippableViews.get(i).childIndex = i;
            }
        }
        // Uses the already shifted currentIndex: an insertion behind the current position
        // refreshes active flags from the start through the new container, while one ahead marks
        // the new and following containers inactive.
        if (index <= currentIndex) {
            for (int i = 0; i <= index; i++) {
                FlipManager.updateViewState(flippableViews.get(i), !flipping && i == currentIndex);
            }
        } else {
            for (int i = index; i < flippableViews.size(); i++) {
                FlipManager.updateViewState(flippableViews.get(i), false);
            }
        }

        // The front and back pages are created along with the first flippable view
        if (renderer.getPageCount() == 0) {
            // The start page begins flat at angle 0 and the end page turned at pi, bracketing the
            // content pages.
            StartPage frontPage = new StartPage(this, renderer, frontFragmentCode, frontVertexCode, pageSize, typeface);
            frontPage.setFacing(frontFacing);
            frontPage.setAngle(0f);
            renderer.setStartPage(frontPage);
            EndPage backPage = new EndPage(this, renderer, backFragmentCode, backVertexCode, pageSize, typeface);
            backPage.setFacing(backFacing);
            backPage.setAngle((float) Math.PI);
            renderer.setEndPage(backPage);
        }

        Page page = new Page(this, renderer);
        // Pages before the current one count as flipped past at angle 0; the current and later
        // ones rest at pi. With currentIndex 1, inserting at 1 moves currentIndex to 2, so the new
        // page gets angle 0.
        if (index < currentIndex) {
            page.setAngle(0f);
        } else {
            page.setAngle((float) Math.PI);
        }
        // Before the first layout the width is zero; onLayout then sizes every page.
        if (getWidth() > 0) {
            page.setLayout(computePortrait(), getWidth(), getHeight(), getWidth(), getHeight(), 0, 0);
        }
        renderer.addPage(page, index);
        return container;
    }

    /**
     * Marks every page for redraw under the renderer lock and asks the GL view for a frame; called
     * on detach.
     */
    void clearTextures() {
        renderer.lock("clearTextures");
        try {
            for (int i = 0; i < flippableViews.size(); i++) {
                Page page = renderer.getPage(i);
                page.needsRedraw = true;
            }
            renderer.getGLSurfaceView().requestRender();
        } finally {
            renderer.unlock();
        }
    }

    protected int getFlippableCount() {
        return flippableViews.size();
    }

    /**
     * Returns the container's first child, or null for an out-of-range index.
     */
    public View getViewAt(int index) {
        if (index >= 0 && index < flippableViews.size()) {
            return flippableViews.get(index).getChildAt(0);
        } else {
            return null;
        }
    }

    PageContainer getFlippableViewAt(int index) {
        if (flippableViews != null && index < flippableViews.size() && index >= 0) {
            return flippableViews.get(index);
        } else {
            return null;
        }
    }

    /**
     * Searches from the end and compares by identity; when nothing matches, the loop leaves i at
     * -1, which removeFlippableViewByView treats as not found.
     */
    protected int indexOfView(View child) {
        int i = flippableViews.size() - 1;
        boolean found = false;
        while (i >= 0 && !found) {
            if (flippableViews.get(i).getChild() == child) {
                found = true;
            } else {
                i--;
            }
        }
        return i;
    }

    public synchronized void removeFlippableViewAt(int index) {

        BottomSheetUtil.trace("removeFlippableView");

        PageContainer container = flippableViews.get(index);
        PageContainer newVisible = null;

        // When removing the current container, the next one slides into the same index and becomes
        // current without changing currentIndex. If it was the last, the previous one becomes
        // current and its page is turned back to pi. If it was the only one, nothing is shown.
        if (index == currentIndex) {
            if (flippableViews.size() > currentIndex + 1) {
                newVisible = flippableViews.get(currentIndex + 1);
            } else if (currentIndex > 0) {
                currentIndex--;
                newVisible = flippableViews.get(currentIndex);
                Page page = renderer.getPage(currentIndex);
                page.setAngle((float) Math.PI);
            } else {
                newVisible = null;
            }

            if (newVisible != null) {
                newVisible.setVisible(true);
            } else {
                Log.w("flipping", "We're removing the only flippable view, that could be bad");
            }
        } else if (index < currentIndex) {
            // A removal before the current container shifts it left: removing index 0 with
            // currentIndex 3 gives 2.
            currentIndex--;
        }

        flippableViews.remove(container);
        removeView(container);
        container.removeAllViews();

        // The renderer page at the same index is removed too, keeping pages aligned with
        // containers.
        renderer.removePage(index);
        for (int i = index; i < flippableViews.size(); i++) {
            flippableViews.get(i).childIndex = i;
        }
        // Only containers from the removal point on changed position, so only their childIndex and
        // active flags are refreshed.
        for (int i = index; i < getFlippableCount(); i++) {
            FlipManager.updateViewState(flippableViews.get(i), !flipping && i == currentIndex);
        }
    }

    /**
     * Logs a warning instead of throwing when no container holds the view.
     */
    public synchronized void removeFlippableViewByView(View view) {
        int index = indexOfView(view);
        if (index >= 0) {
            removeFlippableViewAt(index);
        } else {
            Log.w("flipping", MessageFormatter.format("Can't find view %s in Flipping container while trying to remove it", view));
        }
    }

    public void scheduleTextureCheck() {
        if (!flipping) {
            // Waits until 350 ms after the last flip but at least 100 ms: a flip 100 ms ago gives
            // 250 ms, one 400 ms ago gives 100 ms. Nothing is scheduled during a flip.
            postTextureCheck((int) Math.max(350 - (System.currentTimeMillis() - lastFlipTime), 100));
        }
    }

    public void postTextureCheck(int polite) {
        // getAndIncrement returns the old count, so only the first request after a reset posts the
        // task and a burst of calls yields one pass.
        if (pendingRequests.getAndIncrement() == 0) {
            BottomSheetUtil.mainHandler.postDelayed(texturePassTask, polite);
        }
    }

    public void updateFlippableVisibility() {
        int n = flippableViews.size();
        while (--n >= 0) {
            FlipManager.updateViewState(flippableViews.get(n), !flipping && n == currentIndex);
        }
    }

    final Runnable texturePassTask = new Runnable() {
        @Override
        public void run() {
            if (attached && !flipping) {
                runTextureCheck();
            } else {
                // Resetting to zero lets the next postTextureCheck post a fresh task once the view
                // is attached and idle again.
                pendingRequests.set(0); // cancel any pending requests
            }
        }
    };

    @Override protected void runTextureCheck() {
        if (flipping) {
            return;
        }

        System.currentTimeMillis();
        final FlipPassState state = passState;
        int requestId = pendingRequests.get();
        // The 12 ms budget is checked after each capture; pages left once it runs out are counted
        // as skipped and retried in a later pass.
        state.reset(12); // give it 12ms to compute textures or defer until next pass

        // With currentIndex 10, preloadRange 1 and 6 textures, pages 9 through 15 are checked,
        // while 0 through 8 and 16 onward are only marked needsRedraw (unless already marked or
        // awaiting an update) and counted as deferred.
        int n = flippableViews.size();

        if (isLoading()) {
            return;
        }

        // Defer previous big texture work
        for (int i = currentIndex - preloadRange - 1; i >= 0; i--) {
            Page view = renderer.getPage(i);
            if (view.needsUpdate || view.needsRedraw) {
                continue;
            }
            view.needsRedraw = true;
            state.deferredCount++;
        }
        // Defer following big texture work
        for (int i = currentIndex + (desiredTextureCount - preloadRange) + 1; i < n; i++) {
            Page view = renderer.getPage(i);
            if (view.needsUpdate || view.needsRedraw) {
                continue;
            }
            view.needsRedraw = true;
            state.deferredCount++;
        }
        // Defer the remaining work while busy
        if (busyCount.get() > 0) {
            // While busyCount is positive the pass ends after deferring and does not repost.
            return;
        }

        // With no free screenshot buffer the pass retries in 50 ms instead of waiting.
        if (!ScreenshotPool.getInstance(getContext(), cacheId).hasAvailable()) {
            BottomSheetUtil.postDelayed(50, texturePassTask);
            return;
        }

        // If tryLock fails within its limit of 20, the whole pass is retried in 50 ms.
        if (renderer.tryLock("checkTextures", 20)) {
            try {
                // Checks the current page first, then alternates one step ahead and one behind
                // moving outward, so the nearest pages use the budget before farther ones.
                checkPageTexture(currentIndex, state);
                int maxRange = Math.max(preloadRange, desiredTextureCount - preloadRange);
                for (int i = 1; i <= maxRange; i++) {
                    if (i <= desiredTextureCount - preloadRange) {
                        checkPageTexture(currentIndex + i, state);
                    }
                    if (i <= preloadRange) {
                        checkPageTexture(currentIndex - i, state);
                    }
                }
                // compareAndSet succeeds and resets the counter only if no request arrived since
                // the pass began; if it fails, or work was skipped, the pass reposts itself while
                // nothing is busy.
                if (busyCount.get() == 0 && (
                    state.hasWork() ||  // incomplete work, need to keep going
                        !pendingRequests.compareAndSet(requestId, 0)) // new posted requests
                ) {
                    BottomSheetUtil.postDelayed(50, texturePassTask);
                }
            } finally {
                renderer.unlock();
            }
        } else {
            BottomSheetUtil.postDelayed(50, texturePassTask);
        }
    }

    class FlipPassState {
        int pendingFlipCount, flipTextureCount, doubleFlipCount, skippedCount, deferredCount, visibleChecked;
        long startTime, deadline;
        boolean deadlinePassed;

        /**
         * pendingFlipCount, visibleChecked and deferredCount are not remaining work, so they alone
         * never cause a repost.
         */
        boolean hasWork() {
            return skippedCount + flipTextureCount + doubleFlipCount > 0;
        }

        void reset(long maxWorkTime) {
            startTime = System.currentTimeMillis();
            deadline = startTime + maxWorkTime;
            deferredCount = skippedCount = doubleFlipCount = flipTextureCount = pendingFlipCount = visibleChecked = 0;
            deadlinePassed = false;
        }
    }

    /**
     * Decides whether one page needs a fresh capture and takes it, recording each outcome in state
     * so runTextureCheck knows whether to repost.
     */
    private void checkPageTexture(int index, FlipPassState state) {
        if (index < 0 || index >= flippableViews.size()) {
            return;
        }

        Page page = renderer.getPage(index);
        PageContainer container = flippableViews.get(index);

        int xDistance = index > currentIndex ? index - currentIndex : currentIndex - index;
        // The time windows grow with distance from the current page: at distance 2 a container
        // counts as recently invalidated for 310 ms and as recently flipped for 160 ms.
        int delayDueToDistance = xDistance * 30;
        int freshInvalidate = delayDueToDistance + 100;
        boolean wasRecentlyInvalidated = container.pendingInvalidate && state.startTime - container.lastInvalidateTime < delayDueToDistance + 250;
        boolean wasRecentlyFlipped = container.forceRedraw && state.startTime - container.lastLargeInvalidateTime < freshInvalidate;

        // Cleared because this pass now handles the page; a deferral in runTextureCheck sets it
        // again.
        page.needsRedraw = false;
        // A page without needsUpdate only needs work when its container has a pending
        // invalidation; a recent one is left to settle and counted as work, so a later pass comes
        // back to it.
        if (!page.needsUpdate) {
            if (!container.pendingInvalidate) {
                return;
            }
            if (wasRecentlyInvalidated) {
                state.flipTextureCount++;
                if (wasRecentlyFlipped) {
                    state.doubleFlipCount++;
                }
                return;
            }
            if (state.deadlinePassed) {
                state.skippedCount++;
                return;
            }
            state.pendingFlipCount++;
        } else {
            // A page needing an update is captured at once when current; neighbours that were just
            // flipped, or just invalidated without a forced redraw, wait for a later pass.
            if (xDistance >= 1 && (
                wasRecentlyFlipped || (!container.forceRedraw && wasRecentlyInvalidated)
            )) {
                state.skippedCount++;
                return;
            }
            if (state.deadlinePassed) {
                state.skippedCount++;
                return;
            }
            state.visibleChecked++;
        }

        BottomSheetUtil.trace("FlipTransitionViews:checkPageTexture");
        // While the view is busy or any animation runs, the page is counted as skipped, which
        // makes the pass repost once nothing is busy.
        if (busyCount.get() != 0 || FlipManager.getRunningAnimations() != 0) {
            state.skippedCount++;
        } else {
            PageSnapshot shot = ScreenshotPool.getInstance(getContext(), cacheId).screenshotInto(container);
            if (shot != null) {
                page.setBitmap(shot);
                // A successful capture clears both container flags, so the page is not captured
                // again until it is invalidated.
                container.forceRedraw = false;
                container.pendingInvalidate = false;
            } else {
                // No screenshot available, a later pass has to retry
                state.skippedCount++;
            }
        }
        // Once the deadline passes the flag stays set until the next reset, so the remaining pages
        // of this pass are skipped.
        if (!state.deadlinePassed) {
            state.deadlinePassed = System.currentTimeMillis() > state.deadline;
        }
    }

    @Override
    public void onFlipStart(FlipManager.FlipDirection direction) {
        // Records the furthest index reached, one past the current position as a flip begins.
        maxIndexReached = Math.max(maxIndexReached, currentIndex + 1);
        // Adapts the texture window to the browsing direction. With 6 textures and preloadRange 1,
        // a first NEXT raises it to 2, a repeated NEXT gives max(2, -1) = 2, a PREVIOUS then
        // lowers it to 1, and a second PREVIOUS gives min(4, 4) = 4.
        if (lastDirection == direction) {
            if (direction == FlipManager.FlipDirection.NEXT) {
                preloadRange = Math.max(2, preloadRange - 3);
            } else {
                preloadRange = Math.min(desiredTextureCount - 2, preloadRange + 3);
            }
        } else {
            switch (direction) {
                case NEXT:
                    preloadRange = Math.min(desiredTextureCount - 1, preloadRange + 1);
                    break;
                case PREVIOUS:
                    preloadRange = Math.max(1, preloadRange - 1);
                    break;
            }
            lastDirection = direction;
        }
        FlipManager.notifyFlipFinished(this, direction);
    }

    @Override
    public void completeFlip(FlipManager.FlipDirection direction) {
        // A flip past either end is logged and ignored.
        if (
            (direction == FlipManager.FlipDirection.NEXT && currentIndex >= flippableViews.size() - 1) ||
            (direction == FlipManager.FlipDirection.PREVIOUS && currentIndex == 0)
        ) {
            Log.e("flipping", "flipWillComplete was called when we were already at the beginning or end. Ignoring");
            return;
        }

        final PageContainer current = flippableViews.get(currentIndex);

        int index = 0;
        boolean withinContainer = false;

        // currentIndex changes only while the renderer lock is held.
        renderer.lock("flipWillComplete");
            // A container with several pages flips through its own pages first and moves to the
            // next container only from its first or last page: page 1 of 3 going NEXT becomes page
            // 2 in the same container.
            if (current.child != null && current.child.getPageCount() > 1) {
                index = current.child.getCurrentPage();
                if (direction == FlipManager.FlipDirection.NEXT && index < current.child.getPageCount() - 1) {
                    index++;
                    withinContainer = true;
                } else if (direction == FlipManager.FlipDirection.PREVIOUS && index > 0) {
                    index--;
                    withinContainer = true;
                }
            }

            if (!withinContainer) {
                currentIndex += (direction == FlipManager.FlipDirection.NEXT) ? 1 : -1;
            }
        renderer.unlock();

        final PageContainer nextView = flippableViews.get(currentIndex);
        final boolean animatePage = withinContainer;
        final int pageIndex = index;
        // The content learns the target page now, while switching the shown page or container is
        // posted to run on the renderer's queue, followed by marking the frame ready.
        if(animatePage){
            current.child.setNextViewIndex(pageIndex);
        }
        renderer.post(new Runnable() {
            @Override
            public void run() {
                if(animatePage){
                    current.child.setCurrentPage(pageIndex);
                } else {
                    current.setVisible(false);
                    nextView.setVisible(true);
                    nextView.requestFocus();
                }

                renderer.setFrameReady(true);
            }
        });

        // flipRequested is set after the render request, and listeners hear FLIP_WILL_COMPLETE
        // last.
        glView.requestRender();
        flipRequested = true;
        FlipManager.notifyFlipWillComplete(this, direction);
    }

    /**
     * With 4 children and currentIndex 2 the order is 2, 3, 0, 1, so the current container is
     * drawn first.
     */
    @Override protected int getChildDrawingOrder(int childCount, int i) {
        // rotate the drawing order so that it starts at the current view
        return (currentIndex + i) % childCount;
    }

    /**
     * Hook for subclasses; here every flip is allowed, which makes the first clause in isPageReady
     * always true.
     */
    protected boolean isFlipAllowed() {
        return true;
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes.
     */
    public List<PageContainer> getFlippableViews() {
        return flippableViews;
    }

    @Override
    public int getNumberOfPages() {
        return flippableViews.size();
    }

    /**
     * Takes a fresh capture of the container, or returns null for an out-of-range index.
     */
    @Override
    public PageSnapshot getPageTexture(int index) {
        if (index >= 0 && index < flippableViews.size()) {
            return ScreenshotPool.getInstance(getContext(), cacheId).screenshotInto(flippableViews.get(index));
        }
        return null;
    }

    @Override protected void refreshVisibility() {
        super.refreshVisibility();
        // The container visibility refresh touches views, so it runs on the main thread.
        BottomSheetUtil.runOnMainThread(new Runnable() {
            @Override public void run() {
                updateFlippableVisibility();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
        setupLayers();
        // Each pre-draw posts deferredCheck rather than running it inline, and returning true lets
        // the draw go ahead.
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                BottomSheetUtil.mainHandler.post(deferredCheck);
                return true;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared first so a texture pass still queued only resets pendingRequests; textures are
        // then invalidated and the pre-draw listener removed.
        attached = false;
        super.onDetachedFromWindow();
        clearTextures();
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
        }
    }

    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        System.currentTimeMillis();
        super.onLayout(changed, left, top, right, bottom);
        // Page layouts change only while the renderer lock is held.
        renderer.lock("onLayout");

        try {
            // Skipped with no containers, because the start and end pages only exist once the
            // first container has been added.
            if (flippableViews.size() > 0) {
                int width = right - left;
                int height = bottom - top;
                int n = flippableViews.size();
                while (--n >= 0) {
                    flippableViews.get(n).layout(0, 0, width, height);
                    final Page page = renderer.getPage(n);
                    page.setLayout(portrait, pageWidth, pageHeight, pageWidth, pageHeight, 0, 0);
                }
                final Page page = renderer.getStartPage();
                page.setLayout(portrait, pageWidth, pageHeight, pageWidth, pageHeight, 0, 0);
                renderer.getEndPage().setLayout(portrait, pageWidth, pageHeight, pageWidth, pageHeight, 0, 0);
            }
        } finally {
            renderer.unlock();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        System.currentTimeMillis();
        // Takes the spec sizes as given without consulting children; the GL view is remeasured
        // only when its size differs, and every container gets the same specs.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        if (glView.getMeasuredWidth() != MeasureSpec.getSize(widthMeasureSpec) || glView.getMeasuredHeight() != MeasureSpec.getSize(heightMeasureSpec)) {
            glView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        for (View view : flippableViews) {
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override protected boolean isPageReady(Page page, int pageIndex) {
        if (pageIndex >= 0 && pageIndex < getNumberOfPages()) {
            // A page awaiting an update is always ready; otherwise its container must be forced to
            // redraw or invalidated.
            if (page.needsUpdate) {
                return true;
            }
            PageContainer view = flippableViews.get(pageIndex);
            return (isFlipAllowed() || view.invalidated) &&  pageIndex >= 0 && pageIndex < flippableViews.size() && (view.forceRedraw || view.invalidated);
        } else {
            return false;
        }
    }

    /**
     * Out-of-range targets are clamped and logged: with 5 containers an index of 7 becomes 4.
     */
    public synchronized void setCurrentViewIndex(int index) {

        BottomSheetUtil.trace("setCurrentViewIndex");

        int clampedIndex = CommonUtils.clamp(index, 0, flippableViews.size() - 1);
        if (clampedIndex != index) {
            Log.w("flipping", MessageFormatter.format("Invalid index set in SetCurrentViewIndex (%s). Valid range = 0 - %s. Clamped to %s", index, flippableViews.size() - 1, clampedIndex));
        }

        // The same index brings no visibility change, no angle reset and no idle event.
        if (clampedIndex == currentIndex) {
            return;
        }
        flippableViews.get(clampedIndex).setVisible(true);
        if (currentIndex >= 0 && currentIndex < flippableViews.size()) {
            flippableViews.get(currentIndex).setVisible(false);
        }
        currentIndex = clampedIndex;
        // Jumps without animation: pages before the target are set flipped past at angle 0, and
        // the target and later pages at pi.
        for (int x = 0; x < clampedIndex; x++) {
            Page page = renderer.getPage(x);
            page.setAngle(0);
        }
        for (int x = clampedIndex; x < flippableViews.size(); x++) {
            Page page = renderer.getPage(x);
            page.setAngle((float) Math.PI);
        }

        updateFlippableVisibility();
        // Subscribers such as the placeholder cleanup in createFlipPage react to this idle event.
        FlipManager.notifyFlipsIdle(this);
    }

    @Override protected Page createFlipPage(
        FlipManager.FlipDirection direction, float firstTouchX, float firstTouchY, boolean leftEdge
    ) {
        // No flip page is made while the view is both not ready and busy.
        if (isReady() == false && busyCount.get() > 0) {
            return null; // defer to a more idle moment
        }

        if (flippableViews.isEmpty()) {
            return null;
        }

        PageSource content = flippableViews.get(currentIndex).child;
        boolean withinContainer = false;
        boolean isFake = false;
        int pageIndex = 0;
        // When the current container has several pages and the flip stays inside it, the next
        // sub-page is drawn into a neighbouring container's renderer page, so the normal flip
        // animation shows it.
        if (content != null && content.getPageCount() > 1) {
            pageIndex = content.getCurrentPage();
            if (direction == FlipManager.FlipDirection.NEXT && pageIndex < content.getPageCount() - 1) {
                pageIndex++;
                withinContainer = true;
            } else if (direction == FlipManager.FlipDirection.PREVIOUS && pageIndex > 0) {
                pageIndex--;
                withinContainer = true;
            }

            if (withinContainer) {
                int realIndex;
                switch (direction) {
                    case NEXT:
                        // On the last container there is no neighbour to draw into, so a
                        // placeholder tagged "fake" is appended first.
                        if (currentIndex + 1 == flippableViews.size()) {
                            View dummyView = new View(getContext());
                            dummyView.setTag("fake");
                            addViewAtEnd(dummyView, null);
                            isFake = true;
                        }
                        Page pageView = renderer.getPage(currentIndex - 1);
                        pageView.setAngle(0f);
                        realIndex = currentIndex + 1;
                        break;
                    case PREVIOUS:
                        // This holds only when currentIndex is 0. Inserting the placeholder at 0
                        // shifts currentIndex to 1, so the current page at index 1 is set to pi
                        // and realIndex 0, the placeholder, receives the previous sub-page.
                        if (currentIndex - 1 != Math.max(0, currentIndex-1)) {
                            View dummyView = new View(getContext());
                            dummyView.setTag("fake");
                            addFlippableView(0, new ViewPage(dummyView), null);
                            isFake = true;
                        }
                        pageView = renderer.getPage(currentIndex);
                        pageView.setAngle((float) Math.PI);
                        realIndex = Math.max(0, currentIndex-1);
                        break;
                    default:
                        realIndex = currentIndex - 1;
                }

                // The drawn sub-page's container flags are cleared, so a texture pass does not
                // overwrite it with a capture of the container.
                if (realIndex < flippableViews.size()) {
                    Page page = renderer.getPage(realIndex);
                    PageSnapshot screenshot = ScreenshotPool.getInstance(getContext(), cacheId).obtain();
                    screenshot.drawSource(content, pageIndex);
                    page.setBitmap(screenshot);

                    flippableViews.get(realIndex).forceRedraw = false;
                    flippableViews.get(realIndex).pendingInvalidate = false;
                }
            }
        }

        if (!withinContainer) {
            int targetIndex;
            switch (direction) {
                case NEXT:
                    targetIndex = currentIndex + 1;
                    break;
                case PREVIOUS:
                    targetIndex = currentIndex - 1;
                    break;
                default:
                    targetIndex = currentIndex - 1;
            }
            Page page = renderer.getPage(targetIndex);
            // When leaving a multi-page container, the neighbour's own current page is drawn at
            // once instead of waiting for a texture pass.
            if (content != null && content.getPageCount() > 1 && targetIndex < flippableViews.size() && targetIndex >= 0) {
                PageContainer view = flippableViews.get(targetIndex);
                // A flip onto a placeholder is refused with haptic feedback and no page.
                if (view.getChild() != null && view.getChild().getTag() == "fake") {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    return null;
                }
                PageSnapshot screenshot = ScreenshotPool.getInstance(getContext(), cacheId).obtain();
                screenshot.drawSource(view.child, view.child.getCurrentPage());
                page.setBitmap(screenshot);

                view.forceRedraw = false;
                view.pendingInvalidate = false;
            }
        }
        Page flipPage = super.createFlipPage(direction, firstTouchX, firstTouchY, leftEdge);
        // The placeholder is removed on the first FLIPS_IDLE event from this view, on the main
        // thread, and the subscription then disposes of itself.
        if (isFake) {
            // Remove the placeholder view once flipping has settled
            FlipManager.getFlipEvents()
                .filter(new Predicate<FlipManager.FlipEvent>() {
                    @Override public boolean test(FlipManager.FlipEvent event) {
                        return event.flipView == FlipTransitionView.this && event.type == FlipManager.FlipEventType.FLIPS_IDLE;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EditionChangedEvent<FlipManager.FlipEvent>() {
                    @Override public void onEvent(FlipManager.FlipEvent event) {
                        View fake = FlipTransitionView.this.findViewWithTag("fake");
                        removeFlippableViewByView(fake);
                        dispose();
                    }
                });
        }
        return flipPage;
    }

    /**
     * Clears the container flags before the base reset, so isPageReady and checkPageTexture no
     * longer see the page as pending.
     */
    @Override protected void resetPage(int index) {
        PageContainer view = flippableViews.get(index);
        view.forceRedraw = false;
        view.pendingInvalidate = false;
        super.resetPage(index);
    }

    /**
     * Returns null when currentIndex is out of range, as getNextView and getPreviousView do past
     * either end.
     */
    @Override public PageContainer getCurrentView() {
        return getFlippableViewAt(currentIndex);
    }

    @Override protected PageContainer getNextView() {
        return getFlippableViewAt(currentIndex + 1);
    }

    @Override protected PageContainer getPreviousView() {
        return getFlippableViewAt(currentIndex - 1);
    }

    /**
     * Sets the window size: with preloadRange 1, runTextureCheck checks the current page, five
     * ahead and one behind.
     */
    @Override protected int getDesiredNumberOfTextures() { return 6; }
}
