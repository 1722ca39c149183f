/*
 * Renders a stack of pages that each turn about a shared hinge, with an angle from 0 to π, using
 * OpenGL ES 1.x. Other threads change the page lists through addPage, removePage and the bookend
 * setters, while onDrawFrame reads them. Both sides go through the reentrant lock/unlock pair, so
 * changes land between frames. Each frame releases stale textures, eases page angles, picks and
 * depth-sorts the pages worth drawing, animates flip pairs and the overlay, and hands posted tasks
 * to the main handler one frame late. setStartPage and setEndPage must run before addPage.
 * Released texture names can wait in a pool capped by maxTextures, and takeTexture reuses them by
 * exact size.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.android.util.CommonUtils;
import app.android.util.BottomSheetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every change to the page lists goes through lock/unlock, because onDrawFrame reads those lists
 * on the GL thread while holding the same lock.
 */
public class PageRenderer implements GLSurfaceView.Renderer {
    /**
     * Equals π/20 radians (9°). A page whose angle exceeds the previous page's by less than this
     * is left out of visiblePages, and a flip-pair half this close to flat is skipped.
     */
    public static float ANGLE_THRESHOLD = (float) (Math.PI / 20);
    /**
     * Eases each page's progress into its angle. The factor is 1.6 for the front renderer and 0.6
     * otherwise.
     */
    private final Interpolator frontInterpolator;
    private final Interpolator backInterpolator;
    private final BaseFlipView controller;
    private final GLSurfaceView glView;
    /**
     * Drawn last, with depth testing off and blending on, so it lies over everything else.
     */
    protected Page overlayPage;
    private final boolean front;
    private final Drawable frontDrawable;
    private final Drawable backDrawable;
    /**
     * Holds the start bookend at index 0, the regular pages, then the end bookend. A regular
     * page's index here is pageNumber + 1, while in pages it is pageNumber.
     */
    private final ArrayList<Page> allPages;
    private final ArrayList<Page> pages;
    /**
     * Scratch list, filled and cleared within a single frame.
     */
    private final ArrayList<Page> visiblePages;
    private final Comparator<Page> depthComparator;
    /**
     * Pages whose textures are released at the start of the next frame; the list is then cleared.
     */
    private final List<Page> overlayPages;
    /**
     * Stored as consecutive pairs, each starting at an even index, and always added or removed two
     * at a time.
     */
    private final ArrayList<DisplayItem> flipPairs;
    /**
     * Filled by post() from any thread and guarded by its own monitor, not by renderLock.
     */
    private final List<Runnable> pendingTasks;
    /**
     * Batch taken from pendingTasks at the end of one frame and sent to the main handler at the
     * end of the next.
     */
    private final List<Runnable> postedTasks;
    /**
     * Single permit, so at most one thread holds the render lock; lockCount adds reentrancy on top
     * of it.
     */
    private final Semaphore renderLock;
    /**
     * When set, the next frame deletes every page texture without pooling it, then the flag
     * clears.
     */
    private boolean sizeChanged;
    private float depthScale;
    /**
     * The topmost page drawn in the last frame that had visible pages. It is redrawn on a reversed
     * frame when nothing else is visible.
     */
    private Page lastFlipped;
    Rect frontRect;
    Rect backRect;
    private long lockAcquiredTime;
    /**
     * The thread that holds renderLock right now, which need not be the GL thread; null while the
     * lock is free.
     */
    private Thread glThread;
    private long lockTime;
    private String lockReason;
    private boolean reversed;
    /**
     * Cap on deferredTextures when uploadPage is allowed to defer.
     */
    private int maxTextures;
    private StartPage startPage;
    private EndPage endPage;
    /**
     * Reentrancy depth of the owner; the semaphore is released only when this falls to zero.
     */
    private final AtomicInteger lockCount = new AtomicInteger();
    public boolean npotSupported;
    /**
     * Fraction of the power-of-two back texture that the back bitmap fills; (1, 1) when NPOT
     * textures are supported.
     */
    PointF textureScale;
    boolean bitmapsDisabled;
    /**
     * GL texture names for the front and back drawables, generated in onSurfaceCreated.
     */
    private int[] textureIds = new int[2];
    protected float cameraZ;
    /**
     * Pool of released texture names with their sizes, kept for reuse through takeTexture.
     */
    private List<TextureEntry> deferredTextures = new ArrayList<TextureEntry>();

    /**
     * Both drawables must be non-null here for their intrinsic sizes, and must be BitmapDrawables
     * by onSurfaceCreated.
     */
    public PageRenderer(BaseFlipView c, Context context, boolean front, Drawable frontDrawable, Drawable backDrawable) {
        this.renderLock = new Semaphore(1, false);
        this.front = front;
        this.frontDrawable = frontDrawable;
        this.backDrawable = backDrawable;
        allPages = new ArrayList();
        pages = new ArrayList();
        visiblePages = new ArrayList();
        // Orders visible pages for painting. With p1 the lower-numbered page, p1 sorts after p2
        // when p1's angle is at least π/2 and before it otherwise. Example: page 3 at 2.0 and page
        // 4 at 0.5 gives 1, so page 3 is painted after page 4. Equal angles return the multiplier,
        // never 0.
        depthComparator = new Comparator<Page>() {
            private Page previous;

            @Override
            public int compare(Page p1, Page p2) {
                int multiplier = 1;
                // Swaps so p1 is always the lower-numbered page, and flips the sign so the result
                // still refers to the original argument order.
                if (p2.pageNumber < p1.pageNumber) {
                    multiplier = -1;
                    previous = p1;
                    Page swap = p2;
                    p2 = p1;
                    p1 = swap;
                }
                if (p1.angle != p2.angle) {
                    return (!(p1.angle < 1.5707964F) ? 1 : -1) * multiplier;
                } else {
                    return multiplier * 1;
                }
            }
        };
        overlayPages = new ArrayList(4);
        flipPairs = new ArrayList<DisplayItem>();
        pendingTasks = new ArrayList<Runnable>();
        postedTasks = new ArrayList<Runnable>();
        glView = c.glView;
        controller = c;
        if (front) {
            // DecelerateInterpolator maps t to 1 - (1 - t)^(2·factor), so a larger factor lets the
            // turn settle sooner.
            frontInterpolator = new DecelerateInterpolator(1.6f);
        } else {
            frontInterpolator = new DecelerateInterpolator(0.6f);
        }
        backInterpolator = new DecelerateFlipInterpolator();
        // Sizes come from the drawables' intrinsic sizes; backRect later scales the back texture
        // coordinates.
        frontRect = new Rect(0, 0, frontDrawable.getIntrinsicWidth(), frontDrawable.getIntrinsicHeight());
        backRect = new Rect(0, 0, backDrawable.getIntrinsicWidth(), backDrawable.getIntrinsicHeight());
    }

    /**
     * Empties the pool of deferred names; removeBitmaps calls it while holding the lock.
     */
    private void clearDeferredTextures() {
        if (deferredTextures.size() > 0) {
            for (TextureEntry entry : deferredTextures) {
                int textureId = entry.textureId;
            }
            deferredTextures.clear();
        }
    }

    /**
     * Acquires the render lock; reentrant for the thread that already holds it.
     */
    public void lock(String tag) {
        // If the caller already owns the lock, only the depth goes up, so nested lock calls from
        // the same thread never deadlock.
        Thread current = Thread.currentThread();
        if (current == glThread) {
            lockCount.incrementAndGet();
            return;
        }
        long t1 = System.currentTimeMillis();
        // Blocks, and ignores interrupts, until the single permit is free.
        renderLock.acquireUninterruptibly();
        lockTime = t1;
        lockAcquiredTime = System.currentTimeMillis();
        lockReason = tag;
        glThread = current;
        lockCount.incrementAndGet();
    }

    public void addPage(Page page, int pageNumber) {
        lock("addPage");
        try {
            // The bookends must exist first, because page positions in allPages are offset by the
            // start page at index 0.
            if (startPage == null || endPage == null) {
                throw new RuntimeException("Set start and end bookend pages before adding regular pages");
            } else {
                // Index in allPages, one past pageNumber because of the start bookend.
                int n = pageNumber + 1;
                // Renumbers the pages at and after the insertion point, end bookend included,
                // before the new page is inserted so the new page is not bumped. Example: with
                // pages 0 to 4, inserting at 2 makes n = 3, and old pages 2, 3, 4 and the end page
                // each gain 1.
                for (int i = n; i < allPages.size(); ++i) {
                    allPages.get(i).pageNumber++;
                }
                page.pageNumber = pageNumber;
                // Throws IndexOutOfBoundsException unless 0 ≤ pageNumber ≤ pages.size().
                pages.add(pageNumber, page);
                allPages.add(n, page);
            }
        } finally {
            unlock();
        }
    }

    public EndPage getEndPage() {
        return endPage;
    }

    /**
     * Reuses a deferred texture of the given size, or returns 0 if there is none.
     */
    int takeTexture(int width, int height) {
        // Searches from the newest entry back and takes the first exact width and height match. It
        // returns 0, which glGenTextures never hands out, when nothing fits.
        int i = deferredTextures.size();
        while (--i >= 0) {
            TextureEntry entry = deferredTextures.get(i);
            if (entry.width == width && entry.height == height) {
                deferredTextures.remove(i);
                return entry.textureId;
            }
        }
        return 0;
    }

    public int getPageCount() {
        return pages.size();
    }

    public Page getPage(int pageNumber) {
        // Maps -1 to the start bookend and pages.size() to the end bookend, matching their places
        // in allPages; any other out-of-range number gives null.
        return pageNumber >= 0 && pageNumber < pages.size() ? (Page) pages.get(pageNumber) : (pageNumber == -1 ? startPage : (pageNumber == pages.size() ? endPage : null));
    }

    public int[] getTextureIds() {
        return textureIds;
    }

    public Page getStartPage() {
        return startPage;
    }

    public GLSurfaceView getGLSurfaceView() {
        return glView;
    }

    void removeBitmaps() {
        // Set before the lock is taken.
        bitmapsDisabled = true;
        lock("noBitmaps");
        try {
            // Pending flip pairs are reported ended, by count, before they are dropped. This call
            // runs on the caller's thread, not the main handler.
            if (!flipPairs.isEmpty()) {
                FlipManager.onAnimationsEnded(flipPairs.size());
                flipPairs.clear();
            }
            for (Page page : allPages) {
                page.releaseBitmap();
                page.textureIds[0] = 0;
            }
            clearDeferredTextures();
        } finally {
            unlock();
        }
    }

    void enableBitmaps() {
        bitmapsDisabled = false;
    }

    /**
     * Only the owning thread may unlock; any other thread gets a RuntimeException.
     */
    public void unlock() {
        if (Thread.currentThread() != glThread) {
            throw new RuntimeException("wrong thread!");
        }
        // Clears the owner before releasing, so the next acquirer records itself cleanly.
        if (lockCount.decrementAndGet() == 0) {
            glThread = null;
            renderLock.release();
        }
    }

    void removePage(int pageNumber) {
        lock("removePage");
        try {
            Page removedPage = pages.remove(pageNumber);
            // A page removed mid-animation is reported to the controller as finished and settled,
            // just as a normal frame would report it.
            if (removedPage.hasContent) {
                if (removedPage.flipping) {
                    controller.onFlipFinished(removedPage.direction);
                }
                controller.onPageSettled(removedPage);
            }

            // Passing no GL context makes uploadPage pool the texture name rather than delete it,
            // since this thread may lack the GL context.
            uploadPage(null, removedPage, true);
            allPages.remove(pageNumber + 1);

            // Pages after the removed one, end bookend included, move down one number.
            for (int i = 1 + pageNumber; i < allPages.size(); ++i) {
                allPages.get(i).pageNumber--;
            }
        } finally {
            unlock();
        }
    }

    /**
     * The task reaches the main handler at the end of the frame after the next one.
     */
    public void post(Runnable run) {
        synchronized (pendingTasks) {
            pendingTasks.add(run);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Held for the whole frame, so other threads' changes fall between frames.
        lock("onDrawFrame");

        boolean keepGoing;
        // Snapshot, so a concurrent setFrameReady cannot change the mode partway through the
        // frame.
        boolean amReversed = reversed;

        try {
            keepGoing = false;
            int i = flipPairs.size();
            if (i > 0) {
                keepGoing = true;
            }

            i = allPages.size();
            while (true) {
                --i;
                if (i < 0) {
                    break;
                }
                Page item = allPages.get(i);
                // After a resize every texture is deleted outright; a page that only needs a
                // redraw may give its name to the pool.
                if (sizeChanged) {
                    uploadPage(gl10, item, false);
                } else if (item.needsRedraw) {
                    uploadPage(gl10, item, true);
                }
            }
            i = overlayPages.size();
            if (i > 0) {
                while (--i >= 0) {
                    uploadPage(gl10, overlayPages.get(i), false);
                }
                overlayPages.clear();
            }
            gl10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

            // Rebuilds the modelview each frame: move back to the camera distance, then squash
            // depth by depthScale.
            gl10.glLoadIdentity();

            gl10.glTranslatef(0.0f, 0.0f, cameraZ);
            gl10.glScalef(1.0f, 1.0f, depthScale);

            i = allPages.size();
            Page lastPage = null;
            boolean active = false;
            for (int index = 0; index < i; index++) {
                Page page = allPages.get(index);
                if (page.hasBitmap()) {
                    page.loadTexture(gl10);
                }

                float progress = 0;

                // Eases progress with frontInterpolator and moves the angle from the next angle
                // toward the target. Example: from 0 to π at progress 0.5 with factor 1.6, eased =
                // 1 - 0.5^3.2 ≈ 0.891, so the angle is about 2.80.
                if (page.hasContent && !page.isLoaded()) {
                    progress = page.getProgress();

                    float angle = frontInterpolator.getInterpolation(progress);

                    float angleDegrees = page.getNextAngle() + (page.getTargetAngle() - page.getNextAngle()) * angle;

                    // Snaps to exactly 0 or π within 0.001 of either end, unless the page is
                    // flipping the other way.
                    if ((angleDegrees < 0.001f &&
                            (page.direction == FlipManager.FlipDirection.NEXT || !page.flipping))) {
                        angleDegrees = 0.0f;
                    } else if ((angleDegrees >= Math.PI - 0.001f &&
                            (page.direction == FlipManager.FlipDirection.PREVIOUS || !page.flipping))) {
                        angleDegrees = (float) Math.PI;
                    }
                    page.setAngle(angleDegrees);

                    if (progress == 1.0f) {
                        // On a reversed frame a flipping page keeps its content and is processed
                        // again next frame.
                        if (!amReversed || !page.flipping) {
                            page.hasContent = false;
                            if (page.flipping) {
                                controller.onFlipFinished(page.direction);
                            }
                            controller.onPageSettled(page);
                        }
                    }
                    keepGoing = true;
                }

                // The first page is compared against 0. Example: previous page at 1.0 and this one
                // at 1.1 gives 0.1 < 0.157, so this page is not drawn.
                float angleFromLast = page.getAngle() - (lastPage == null ? 0.0f : lastPage.getAngle());

                boolean ignoreNearPage = (angleFromLast < ANGLE_THRESHOLD);
                if (!ignoreNearPage && (page.hasContent || lastPage != null && lastPage.hasContent)) {
                    if (progress > 0 && progress < 1.0f) {
                        keepGoing = true;
                    }
                    visiblePages.add(page);
                    active = true;
                }

                lastPage = page;
            }
            // When something will be drawn, only depth is cleared and the old colour stays
            // underneath; otherwise both buffers are cleared.
            if (!visiblePages.isEmpty() || (amReversed && lastFlipped != null)) {
                gl10.glClear(GL10.GL_DEPTH_BUFFER_BIT);
            } else {
                gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            }

            if (!visiblePages.isEmpty()) {
                Collections.sort(visiblePages, depthComparator);
                int size = visiblePages.size();

                for (int i2 = 0; i2 < size; ++i2) {
                    Page p = visiblePages.get(i2);
                    p.draw(gl10);
                }
                // The last page after sorting is the one painted topmost.
                lastFlipped = visiblePages.get(-1 + visiblePages.size());
                visiblePages.clear();
            } else if (amReversed && lastFlipped != null) {
                if (!lastFlipped.needsNewBitmap) {
                    lastFlipped.draw(gl10);
                }
            }
            sizeChanged = false;

            // Once any page is active, every flip pair is released. The count is taken before
            // clear() because the posted Runnable runs later.
            if (active) {
                i = flipPairs.size();
                while (--i >= 0) {
                    uploadPage(gl10, flipPairs.get(i), false);
                }
                final int nPairs = flipPairs.size();
                BottomSheetUtil.mainHandler.post(new Runnable() {
                    public void run() {
                        FlipManager.onAnimationsEnded(nPairs);
                    }
                });
                flipPairs.clear();
            }

            // Walks the pairs from the last one back, so removing a pair never shifts a pair not
            // yet visited.
            for (int i2 = flipPairs.size() - 2; i2 >= 0; i2 -= 2) {
                final DisplayItem p1 = flipPairs.get(i2);
                DisplayItem p2 = flipPairs.get(i2 + 1);
                float progress = p1.getProgress();
                float eased = backInterpolator.getInterpolation(progress);
                // A pair keeps animating while progress is below 1, or while it is held open and
                // not released, and only while its host is attached.
                boolean needsAnimate = progress < 1.0f || (p1.holdOpen.booleanValue() && !p1.released);
                if (needsAnimate && p1.flipHost != null && p1.flipHost.isAttached()) {
                    p1.setAngle((float) Math.PI * eased);
                } else {
                    uploadPage(gl10, p1, false);
                    uploadPage(gl10, p2, false);
                    // Removes the higher index first so i2 still points at the pair's first item.
                    flipPairs.remove(i2 + 1);
                    flipPairs.remove(i2);
                    BottomSheetUtil.mainHandler.post(new Runnable() {
                        public void run() {
                            // Called once for each of the two items in the pair.
                            FlipManager.onAnimationEnded();
                            FlipManager.onAnimationEnded();
                        }
                    });
                }
            }

            for (i = flipPairs.size() - 2; i >= 0; i -= 2) {
                DisplayItem p1 = flipPairs.get(i);
                DisplayItem p2 = flipPairs.get(i + 1);
                if (p1.hasBitmap()) {
                    p1.loadTexture(gl10);
                }
                if (p2.hasBitmap()) {
                    p2.loadTexture(gl10);
                }
                // Draw order depends on which side of upright p1 is. A half within ANGLE_THRESHOLD
                // of lying flat under the other is skipped.
                if (p1.angle < 1.5707964F) {
                    if (p1.getAngle() > ANGLE_THRESHOLD) {
                        p1.draw(gl10);
                    }
                    p2.draw(gl10);
                } else {
                    if (p1.getAngle() < (Math.PI - ANGLE_THRESHOLD)) {
                        p2.draw(gl10);
                    }
                    p1.draw(gl10);
                }
            }
            Page overlay = overlayPage;
            if (overlay != null) {
                if (overlay.hasBitmap()) {
                    overlay.loadTexture(gl10);
                }
                // Blending uses ONE, ONE_MINUS_SRC_ALPHA, set in onSurfaceCreated. Both states are
                // restored afterwards for the next frame.
                gl10.glDisable(GL10.GL_DEPTH_TEST);
                gl10.glEnable(GL10.GL_BLEND);
                overlay.draw(gl10);
                gl10.glDisable(GL10.GL_BLEND);
                gl10.glEnable(GL10.GL_DEPTH_TEST);
            }

            // Asks for another frame while anything is still moving.
            if (keepGoing) {
                glView.requestRender();
            }

            // glGetError returns only one pending error flag per call; errors are logged and
            // nothing more.
            i = gl10.glGetError();
            if (i != 0) {
                if (i == GL10.GL_OUT_OF_MEMORY) {
                    Log.w("OpenGL", "OpenGL is out of memory, that's bad");
                } else if (i == GL10.GL_INVALID_OPERATION) {
                    Log.w("OpenGL", "OpenGL says invalid operation");
                } else if (i == GL10.GL_INVALID_VALUE) {
                    Log.w("OpenGL", "OpenGL says invalid value");
                } else if (i == GL10.GL_INVALID_ENUM) {
                    Log.w("OpenGL", "OpenGL says invalid enum");
                } else if (i == GL10.GL_STACK_OVERFLOW) {
                    Log.w("OpenGL", "OpenGL says stack overflow");
                } else if (i == GL10.GL_STACK_UNDERFLOW) {
                    Log.w("OpenGL", "OpenGL says stack underflow");
                }
            }

            // Tasks posted during the previous frame run now; new ones wait for the next frame.
            synchronized (pendingTasks) {
                for (Runnable run : postedTasks) {
                    BottomSheetUtil.mainHandler.post(run);
                }
                postedTasks.clear();
                if (!pendingTasks.isEmpty()) {
                    postedTasks.addAll(pendingTasks);
                    pendingTasks.clear();
                    // Asks for a frame so the new batch gets delivered even when nothing is
                    // animating.
                    glView.requestRender();
                }
            }
        } finally {
            // Unlock in finally, so an exception during drawing cannot leave the lock held.
            unlock();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float h = height;
        // sin(π/8)/sin(3π/8) is tan(22.5°), so cameraZ = -(h/2)/tan(22.5°): the distance at which
        // a plane of height h fills the 45° field of view. Example: h = 800 gives cameraZ ≈
        // -965.7.
        cameraZ = (float) (h / -2.0f / Math.sin(0.39269906282424927) * Math.sin(1.1780972480773926));
        // The depth range covers from the page plane up to h/2 toward the camera, with 0.1 of
        // slack at each end. For h = 800 that is about 565.6 to 965.8.
        GLU.gluPerspective(gl, 45.0f, width / h, -cameraZ - h / 2.0f - 0.1f, -cameraZ + 0.1f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glEnable(GL10.GL_CULL_FACE);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String str = gl.glGetString(GL10.GL_EXTENSIONS);
        // Decides below whether the back bitmap needs padding to power-of-two sizes.
        npotSupported = str.contains("GL_OES_texture_npot");

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClearDepthf(1.0F);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // Drops the names from any previous surface first; glDeleteTextures ignores the name 0.
        gl.glDeleteTextures(2, textureIds, 0);
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        Bitmap bitmap = ((BitmapDrawable) frontDrawable).getBitmap();
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glGenTextures(1, textureIds, 1);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        bitmap = ((BitmapDrawable) backDrawable).getBitmap();

        if (npotSupported) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            textureScale = new PointF(1.0F, 1.0F);
        } else {
            // Without NPOT support the bitmap goes into a power-of-two texture.
            int width = CommonUtils.nextPowerOfTwo(bitmap.getWidth());
            int height = CommonUtils.nextPowerOfTwo(bitmap.getHeight());
            // Allocates an empty padded texture, then copies the bitmap into its corner. Example:
            // 300×200 becomes 512×256 with textureScale (0.586, 0.781).
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textureScale = new PointF(((float) backRect.width()) / ((float) width), ((float) backRect.height()) / ((float) height));
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);
        if (front) {
            // Flattens the depth of turned pages; the front renderer flattens a little more.
            depthScale = 0.4F;
        } else {
            depthScale = 0.45F;
        }
    }

    public void setEndPage(EndPage page) {
        lock("setEndBookEndPage");
        try {
            // Replaces any previous end bookend. Appending keeps it last, so later addPage calls
            // insert before it.
            if (endPage != null) {
                allPages.remove(endPage);
            }
            endPage = page;
            allPages.add(page);
            // A shared page is invalidated by uploadPage even when it has no texture.
            page.shared = true;
        } finally {
            unlock();
        }
    }

    void setMaxTextures(int maxTextures) {
        this.maxTextures = maxTextures;
    }

    public void setFrameReady(boolean reversed) {
        // Not guarded by the lock; onDrawFrame reads it once per frame.
        this.reversed = reversed;
    }

    public void markSizeChanged() {
        lock("setSizeChanged");
        try {
            // Set under the lock, so the change applies to a whole frame rather than partway
            // through one.
            sizeChanged = true;
        } finally {
            unlock();
        }
    }

    public void setStartPage(StartPage page) {
        lock("setStartBookEndPage");
        try {
            if (startPage != null) {
                allPages.remove(startPage);
            }
            startPage = page;
            // Number -1 and index 0 match getPage(-1) and the pageNumber + 1 offset used
            // elsewhere.
            page.pageNumber = -1;
            allPages.add(0, page);
            page.shared = true;
        } finally {
            unlock();
        }
    }

    /**
     * Like lock(), but waits at most timeout milliseconds and returns false on timeout or
     * interrupt.
     */
    public boolean tryLock(String tag, long timeout) {
        Thread t1 = Thread.currentThread();
        if (t1 == glThread) {
            lockCount.incrementAndGet();
            return true;
        }

        long t2 = System.currentTimeMillis();

        try {
            if (renderLock.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                lockTime = t2;
                lockAcquiredTime = System.currentTimeMillis();
                lockReason = tag;
                glThread = t1;
                lockCount.incrementAndGet();
                return true;
            }
        } catch (InterruptedException e) {/*ignore*/}
        return false;
    }

    /**
     * Releases the page's texture, keeping it for reuse when deferring is allowed.
     */
    void uploadPage(GL10 gl10, Page item, boolean canDefer) {
        // A texture that is not ready yet is left alone, and the page is not invalidated.
        if (item.hasTexture()) {
            if (!item.isTextureReady()) {
                return;
            }
            int textureId = item.textureIds[0];
            int textureWidth = item.textureWidth;
            int textureHeight = item.textureHeight;
            // Without a GL context the name is always pooled, even past maxTextures. With a
            // context it is pooled only when allowed and the pool is below the cap. Example:
            // maxTextures 3 with 3 pooled means delete.
            if ((gl10 == null || (canDefer && deferredTextures.size() < maxTextures))) {
                deferredTextures.add(new TextureEntry(textureId, textureWidth, textureHeight));
            } else {
                gl10.glDeleteTextures(1, item.textureIds, 0);
            }
            item.invalidate(gl10);
        } else if (item.shared) {
            item.invalidate(gl10);
        }
    }

    /**
     * Pairs a texture name with its size so takeTexture can match exact dimensions.
     */
    static class TextureEntry {
        int textureId;
        int width;
        int height;

        TextureEntry(int id, int width, int height) {
            this.textureId = id;
            this.width = width;
            this.height = height;
        }
    }
}
