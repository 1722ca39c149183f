/*
 * Passes a page-level active flag on to each row of a recycler view. setPageActive pushes a change
 * to the rows on screen, while rows attached or detached during an active page are told on their
 * own, so each row gets matching on and off calls. A row is told through its view, its view
 * holder, or both, whichever implements ActiveStateListener.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import listeners.ActiveStateListener

/** A recycler view that tells its rows, views or view holders, when the page it sits on becomes active or inactive. */
class ActivePageRecyclerViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    var isPageActive: Boolean = false
        private set

    fun setPageActive(active: Boolean) {
        // Repeated calls with an unchanged value return here, so rows are not told the same state
        // twice in a row.
        if (isPageActive == active) return
        isPageActive = active
        for (index in 0 until childCount) {
            notifyChild(getChildAt(index), active)
        }
    }

    override fun onChildAttachedToWindow(child: View) {
        super.onChildAttachedToWindow(child)
        if (isPageActive) {
            notifyChild(child, true)
        }
    }

    override fun onChildDetachedFromWindow(child: View) {
        super.onChildDetachedFromWindow(child)
        if (isPageActive) {
            notifyChild(child, false)
        }
    }

    private fun notifyChild(child: View, active: Boolean) {
        (child as? ActiveStateListener)?.onActiveChanged(active)
        (getChildViewHolder(child) as? ActiveStateListener)?.onActiveChanged(active)
    }
}
