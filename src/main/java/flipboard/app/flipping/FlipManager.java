/*
 * Holds process-wide flip state in static members: an event stream that flip views publish to
 * through the notify methods, and a running-animation counter that texture work checks before
 * taking screenshots. Each notify call builds a FlipEvent that captures the view's current index
 * and current container at posting time. updateViewState pushes an active flag down a view tree,
 * and nested flip views keep only their current page active.
 */
package flipboard.app.flipping;

import android.view.View;
import android.view.ViewGroup;

import app.android.util.BottomSheetUtil;
import listeners.ActiveStateListener;
import events.Page;
import io.reactivex.rxjava3.core.Observable;

public class FlipManager {

    private static final Page<FlipEvent> flipEvents = new Page<FlipEvent>();
    /**
     * Shared by all flip views in the process; onAnimationsEnded keeps it from going below zero.
     */
    private static int runningAnimations = 0;

    public enum FlipDirection {
        NEXT,
        PREVIOUS
    }

    public enum FlipEventType {
        FLIP_STARTED,
        FLIP_FINISHED,
        FLIP_WILL_COMPLETE,
        FLIPS_IDLE,
        FLIP_NEXT_TO_LOAD_MORE,
    }

    public static class FlipEvent {
        private FlipEvent(FlipEventType type) {
            this.type = type;
        }
        /**
         * flipView must be non-null because its index and current view are read at once; direction
         * may be null, as notifyFlipsIdle passes.
         */
        public static FlipEvent create(FlipTransitionView flipView, FlipEventType type, FlipDirection direction) {
            FlipEvent e = new FlipEvent(type);
            e.flipView = flipView;
            e.direction = direction;
            e.pageIndex = flipView.getCurrentViewIndex();
            e.flippable = flipView.getCurrentView();
            return e;
        }

        public FlipTransitionView flipView;
        public FlipEventType type;
        public FlipDirection direction;
        public int pageIndex;
        public PageContainer flippable;
    }

    public static void onAnimationEnded() {
        BottomSheetUtil.trace("FlipboardManager:animationEnded");
        FlipManager.onAnimationsEnded(1);
    }

    public static void onAnimationsEnded(int count) {
        BottomSheetUtil.trace("FlipboardManager:animationsEnded");
        // Clamped at zero, so ending more animations than are counted is harmless: with 1 running
        // and count 3 the result is 0, not -2.
        runningAnimations = Math.max(runningAnimations - count, 0);
    }

    public static void resetRunningAnimations() {
        BottomSheetUtil.trace("FlipboardManager:clearRunningAnimations");
        runningAnimations = 0;
    }

    /**
     * All three accessors return the same stream, so a subscriber sees every posted event
     * whichever one it uses.
     */
    public static Observable<FlipEvent> getFlipEvents() {return flipEvents.events();}

    public static Observable<FlipEvent> flipEvents() {return getFlipEvents();}

    public static Observable<FlipEvent> events() {return getFlipEvents();}

    public static void notifyFlipFinished(FlipTransitionView view, FlipDirection direction) {
        flipEvents.post(FlipEvent.create(view, FlipEventType.FLIP_FINISHED, direction));
    }
    public static void notifyFlipStarted(FlipTransitionView view, FlipDirection direction) {
        flipEvents.post(FlipEvent.create(view, FlipEventType.FLIP_STARTED, direction));
    }
    public static void notifyFlipWillComplete(FlipTransitionView view, FlipDirection direction) {
        flipEvents.post(FlipEvent.create(view, FlipEventType.FLIP_WILL_COMPLETE, direction));
    }
    public static void notifyFlipsIdle(FlipTransitionView view) {
        flipEvents.post(FlipEvent.create(view, FlipEventType.FLIPS_IDLE, null));
    }

    public static int getRunningAnimations() {
        BottomSheetUtil.trace("FlipboardManager:getRunningAnimations");
        return runningAnimations;
    }

    public static void updateViewState(View view, boolean active) {
        // A view implementing ActiveStateListener can override the flag: the value it returns, not
        // the argument, is what its descendants receive.
        active = view instanceof ActiveStateListener ? ((ActiveStateListener) view).updateActive(active) : active;
        if (view instanceof FlipTransitionView) {
            FlipTransitionView flipView = (FlipTransitionView) view;
            // only the current flippable view of a nested flip view stays active
            int i = -flipView.getCurrentViewIndex();
            // Starting i at minus the current index makes it reach zero exactly at the current
            // child: with current index 2 the children see -2, -1, 0, 1, 2, and only the third is
            // active, and only if the parent is.
            boolean activeForChildren = active;
            for (PageContainer childFlippable : flipView.getFlippableViews()) {
                updateViewState(childFlippable, activeForChildren && i == 0);
                i++;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;
            // Plain view groups pass the same flag to every child; leaf views end the recursion.
            for (int i = 0, len = container.getChildCount(); i < len; i++) {
                updateViewState(container.getChildAt(i), active);
            }
        }
    }
}
