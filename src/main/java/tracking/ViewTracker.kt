package tracking

import android.view.View
import android.view.ViewGroup
import listeners.ActiveStateListener

/** Tells the views of a subtree that implement [ActiveStateListener] whether they are on screen, so they can track impressions. */
object ViewTracker {
    @JvmStatic
    fun setActive(view: View?, active: Boolean) {
        when (view) {
            null -> return
            is ActiveStateListener -> view.updateActive(active)
            is ViewGroup -> for (i in 0 until view.childCount) {
                setActive(view.getChildAt(i), active)
            }
        }
    }

    @JvmStatic
    fun setTracking(view: View?, active: Boolean) = setActive(view, active)

    @JvmStatic
    fun track(view: View?, active: Boolean) = setActive(view, active)

    @JvmStatic
    fun trackVisibility(view: View?, visible: Boolean) = setActive(view, visible)
}

/** Tells this view's subtree whether it is on screen, see [ViewTracker.setActive]. */
fun View.setActive(active: Boolean) = ViewTracker.setActive(this, active)
