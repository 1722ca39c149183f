package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

/**
 * Removes itself from the animator when the animation ends, then lets the adapter and the view finish the flip.
 */
class AnimationEndListener internal constructor(private val animator: ObjectAnimator, private val view: FlipView) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // Removed first so this one-shot listener does not fire again if the animator is reused.
        animator.removeListener(this)
        view.flipAdapter?.let { flipAdapter ->
            synchronized(view) {
                flipAdapter.onFlipFinishing(view)
                view.finishFlip()
                flipAdapter.onFlipFinished(view)
            }
        }
    }
}
