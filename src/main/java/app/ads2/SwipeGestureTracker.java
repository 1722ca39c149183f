/*
 * Created on touch-down and registered as the current touch with FlipboardManager. It then
 * receives each move through onTouchMove, which sums the horizontal and vertical travel and
 * reports whether the stream has become a fling. Afterwards the caller classifies the gesture with
 * isTap, isSwipeLeft or isSwipeRight. The thresholds come from the system touch slop, are computed
 * once and shared by all instances. Horizontal travel is mirrored in right-to-left layouts, so
 * positive means forward.
 */
package app.ads2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

/**
 * Class for tracking a touch stream and denote whether it is part of a swipe (or a fling), or should just be
 * passed on to the listener view(s).
 */

public class SwipeGestureTracker {
    public boolean allowFling;
    public boolean flung;
    public int maxPointers;

    private float downX;
    private float lastX;
    private float lastY;
    private float totalDeltaX;
    private float totalDeltaY;
    private boolean multiTouch;
    private final long startTime;
    private boolean abandoned;
    private final boolean detectSwipe;

    /**
     * A swipeDistance of zero marks the shared thresholds as not yet computed. With a slop of 8
     * px, swipeDistance is 40 and horizontalLimit is 24.
     */
    private static int swipeDistance;
    private static float density;
    private static int touchSlop, horizontalLimit, minDistancePx;

    public SwipeGestureTracker(MotionEvent event, boolean detectSwipe, boolean allowFling) {
        this.detectSwipe = detectSwipe;
        this.allowFling = allowFling;
        startTime = event.getEventTime();
        Context context = FlipboardManager.requireInstance().getApplicationContext2();
        downX = event.getRawX();
        lastX = event.getRawX();
        lastY = event.getRawY();
        FlipboardManager.requireInstance().setCurrentTouch(this);
        multiTouch = event.getPointerCount() > 1;

        if (swipeDistance == 0) {
            ViewConfiguration vc = ViewConfiguration.get(context);
            touchSlop = vc.getScaledTouchSlop();
            swipeDistance = touchSlop * 5;
            horizontalLimit = touchSlop * 3;
            density = context.getResources().getDisplayMetrics().density;
            minDistancePx = (int) (40 * density);
        }
    }

    public boolean onTouchMove(MotionEvent event) {
        if (abandoned) {
            return false;
        }
        float lastLastX = lastX;
        float lastLastY = lastY;
        multiTouch |= (event.getPointerCount() > 1);
        lastX = event.getRawX();
        lastY = event.getRawY();

        totalDeltaY += lastY - lastLastY;
        // In right-to-left layouts the sign is flipped, so a forward swipe still adds positive
        // travel.
        if (ShareUtils.isRightToLeftLayout()) {
            totalDeltaX += lastLastX - lastX;
        } else {
            totalDeltaX += lastX - lastLastX;
        }

        if (detectSwipe) {
            if (event.getPointerCount() > 1) {
                return false;
            }
            // Vertical drift of at least horizontalLimit abandons the tracker for good, and every
            // later move returns false at once.
            if (Math.abs(totalDeltaY) >= horizontalLimit) {
                abandoned = true;
                return false;
            }
            long timeSinceDown = event.getEventTime() - startTime;

            // Only forward travel of at least swipeDistance goes on to the velocity test.
            if (totalDeltaX < swipeDistance) {
                return false;
            }

            // The travel is scaled by density and rounded, then divided by milliseconds since
            // down. With density 2, 100 px of travel and 200 ms, that is 200/200 = 1, and 1000 is
            // at least 850, so it is a fling. A time of 0 ms gives infinity, which also passes.
            float velocity = (float) (int) (density * totalDeltaX + 0.5) / timeSinceDown;
            if (allowFling && 1000 * Math.abs(velocity) >= 850) {
                flung = true;
                return true;
            }

            // A swipe that is not fast enough after 500 ms is abandoned, so no later move can turn
            // it into a fling.
            if (timeSinceDown >= 500) {
                abandoned = true;
            }
        }
        return false;
    }

    /**
     * Both axes are compared with horizontalLimit.
     */
    public boolean isPastThreshold() {
        return Math.abs(totalDeltaX) > horizontalLimit || Math.abs(totalDeltaY) > horizontalLimit;
    }

    public boolean isMultiTouch() {
        return multiTouch;
    }

    public boolean isSwipeLeft() {
        return !multiTouch && totalDeltaX < -swipeDistance && Math.abs(totalDeltaY) < horizontalLimit;
    }

    public boolean isSwipeRight() {
        return !multiTouch && totalDeltaX > swipeDistance && Math.abs(totalDeltaY) < horizontalLimit;
    }

    public boolean isTap() {
        return !multiTouch && !abandoned && !isPastThreshold();
    }
}
