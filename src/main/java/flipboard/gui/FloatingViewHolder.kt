package flipboard.gui

import android.view.View
import android.view.ViewGroup

/** Wraps an ad view that can float over the feed and shrink as the feed scrolls it away. */
interface FloatingViewHolder<T : View> {
    fun getView(): ViewGroup

    /** How far the feed scrolls while the view collapses from full size to its floating size. */
    fun getCollapseDistance(): Int

    /** Lays the view out for [progress], from 0 (full size) to 1 (fully collapsed). */
    fun applyProgress(progress: Float)

    fun setOnFloaterDismissListener(listener: FloaterDismissListener?)
}
