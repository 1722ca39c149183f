/*
 * Keeps one process-wide pool of at most two screen-sized ARGB_8888 bitmaps, each wrapped in a
 * PageSnapshot, so page screenshots can reuse memory instead of allocating per capture.
 * getInstance creates the pool lazily on the application context, and the constructor prefills two
 * snapshots and listens for configuration changes so they can be rebuilt when the display size
 * changes. obtain and screenshotInto take snapshots out of the pool, recycle puts one back while
 * there is room, and createScreenshot bypasses the pool with a bitmap sized to the view. Every
 * width and height is rounded up to an even number before a bitmap is made.
 */
package flipboard.app.flipping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.LinkedList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ScreenshotPool {
    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static ScreenshotPool instance;

    /**
     * Set this member if you want to be notified about the recovery from memory-allocation errors.
     */
    public static Function1<OutOfMemoryError, Unit> outOfMemoryHandler;
    /**
     * Passed to every PageSnapshot; only the value from the first getInstance call is used, since
     * later calls return the existing instance.
     */
    private final int bitmapType;
    /**
     * Guarded by synchronizing on the list itself; recycle keeps it at no more than two entries.
     */
    private final LinkedList<PageSnapshot> pool;
    private int screenHeight;
    private int screenWidth;

    private ScreenshotPool(Context context, int bitmapType2) {
        this.bitmapType = bitmapType2;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        this.pool = new LinkedList<>();
        fillPool(2);
        // Re-reads the display metrics on each configuration change; onScreenSizeChanged ignores
        // changes that keep the same size.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                ScreenshotPool.this.onScreenSizeChanged(metrics.widthPixels, metrics.heightPixels);
            }
        }, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /**
     * Does nothing while either screen dimension is zero or negative. After an OutOfMemoryError
     * the handler is told and the allocation is tried once more; a second failure propagates to
     * the caller.
     */
    private void fillPool(int num) {
        if (this.screenWidth > 0 && this.screenHeight > 0) {
            synchronized (this.pool) {
                for (int i = 0; i < num; i++) {
                    int width = this.screenWidth;
                    // Odd sizes are rounded up, so a 1081-pixel width becomes 1082.
                    if (width % 2 != 0) {
                        width++;
                    }
                    int height = this.screenHeight;
                    if (height % 2 != 0) {
                        height++;
                    }
                    try {
                        this.pool.add(new PageSnapshot(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), this.bitmapType));
                    } catch (OutOfMemoryError err) {
                        Function1<OutOfMemoryError, Unit> handler = outOfMemoryHandler;
                        if (handler != null) {
                            handler.invoke(err);
                        }
                        this.pool.add(new PageSnapshot(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), this.bitmapType));
                    }
                }
            }
        }
    }

    public static synchronized ScreenshotPool getInstance(Context context, int bitmapType2) {
        ScreenshotPool screenshotPool;
        synchronized (ScreenshotPool.class) {
            if (instance == null) {
                // The application context is stored instead of the caller's context, which ties
                // the receiver to the process.
                instance = new ScreenshotPool(context.getApplicationContext(), bitmapType2);
            }
            screenshotPool = instance;
        }
        return screenshotPool;
    }

    /**
     * Accepts a snapshot only while the pool holds fewer than two and canHold reports that it fits
     * the current screen size; otherwise the snapshot is not kept.
     */
    public static void recycle(PageSnapshot s) {
        if (instance != null && instance.pool.size() < 2 && s.canHold(instance.screenWidth, instance.screenHeight)) {
            synchronized (instance.pool) {
                instance.pool.add(s);
            }
        }
    }

    /**
     * Always allocates a new bitmap sized to the view and never uses the pool. A view that has not
     * been laid out is first measured and laid out at full screen size.
     */
    public PageSnapshot createScreenshot(View view) {
        if (view.getHeight() == 0 || view.getWidth() == 0) {
            Log.w("flipping", "Creating a screenshot from a view width no height or width. Shouldn't happen. Doing a layout myself to fix it");
            view.measure(View.MeasureSpec.makeMeasureSpec(this.screenWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(this.screenHeight, 1073741824));
            view.layout(0, 0, this.screenWidth, this.screenHeight);
        }
        // For example, a 721 × 1280 view gives a 722 × 1280 bitmap, and drawView receives the
        // rounded size.
        int width = view.getWidth() % 2 == 0 ? view.getWidth() : view.getWidth() + 1;
        int height = view.getHeight() % 2 == 0 ? view.getHeight() : view.getHeight() + 1;
        PageSnapshot s = new PageSnapshot(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), this.bitmapType);
        s.drawView(view, width, height);
        return s;
    }

    /**
     * Never returns null: when the pool is empty, a new screen-sized snapshot is made and handed
     * out without being added to the pool.
     */
    public PageSnapshot obtain() {
        PageSnapshot poll;
        synchronized (this.pool) {
            if (this.pool.isEmpty()) {
                int width = this.screenWidth;
                if (width % 2 != 0) {
                    width++;
                }
                int height = this.screenHeight;
                if (height % 2 != 0) {
                    height++;
                }
                poll = new PageSnapshot(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), this.bitmapType);
            } else {
                poll = this.pool.poll();
            }
        }
        return poll;
    }

    public boolean hasAvailable() {
        boolean available;
        synchronized (this.pool) {
            available = !this.pool.isEmpty();
        }
        return available;
    }

    /**
     * Returns null for a view with zero width or height, or when no pooled snapshot is free;
     * unlike createScreenshot it neither lays out the view nor allocates.
     */
    public PageSnapshot screenshotInto(View view) {
        if (view.getHeight() == 0 || view.getWidth() == 0) {
            Log.w("flipping", "Trying to create a screenshot from a view with no height or no width");
            return null;
        }
        PageSnapshot s = null;
        synchronized (this.pool) {
            if (!this.pool.isEmpty()) {
                s = this.pool.poll();
            }
        }
        if (s == null) {
            Log.i("flipping", "Unable to make screenshot of the view, there are no bitmaps available.");
            return null;
        }
        int width = view.getWidth() % 2 == 0 ? view.getWidth() : view.getWidth() + 1;
        int height = view.getHeight() % 2 == 0 ? view.getHeight() : view.getHeight() + 1;
        s.drawView(view, width, height);
        return s;
    }

    /**
     * Drops every pooled snapshot and refills two at the new size.
     */
    void onScreenSizeChanged(int width, int height) {
        if (this.screenWidth != width || this.screenHeight != height) {
            this.screenWidth = width;
            this.screenHeight = height;
            this.pool.clear();
            fillPool(2);
        }
    }
}
