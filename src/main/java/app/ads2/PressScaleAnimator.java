package app.ads2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reacts to touch events by scaling the view by the specified amount. On ACTION_DOWN, applies the scale
 * factor. On ACTION_UP or ACTION_CANCEL, returns the view to normal size. If the view gets released in the middle
 * of the scaling animation, it will be released as soon as the animator notifies that the scale animation is complete.
 */
public class PressScaleAnimator {
    /**
     * pressed is true while the press animation runs. A release arriving then is deferred through
     * releasePending.
     */
    boolean pressed = false;
    boolean releasePending = false;

    private final View view;
    private final float scale;
    private final long duration;

    public PressScaleAnimator(View view, float scale, long duration) {
        this.view = view;
        this.scale = scale;
        this.duration = duration;
    }

    private void animatePress() {
        pressed = true;
        // onAnimationEnd plays a deferred release, so the press scale is always reached before
        // shrinking back.
        view.animate().scaleX(scale).scaleY(scale).setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        pressed = false;
                        if (releasePending) {
                            releasePending = false;
                            animateRelease();
                        }
                    }
                });
    }

    void animateRelease() {
        view.animate().scaleX(1).scaleY(1).setDuration(duration);
    }

    public void onTouchEvent(MotionEvent event) {
        // Events other than DOWN, UP and CANCEL, such as MOVE, are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animatePress();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    releasePending = true;
                } else {
                    animateRelease();
                }
                break;
        }
    }
}
