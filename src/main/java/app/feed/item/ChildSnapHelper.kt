package app.feed.item

import android.view.View
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

/**
 * A snap helper that attempts to snap children that satisfy a predicate, choosing the one closest to the center.
 * If none of the children are eligible, no children get snapped.
 */
class ChildSnapHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {

    private var orientationHelper: OrientationHelper? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // The helper is tied to one layout manager, so a new one is made when the layout manager
        // changes; it is always horizontal.
        if (orientationHelper == null || orientationHelper!!.layoutManager !== layoutManager) {
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager)
        }
        return orientationHelper!!
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val childCount = layoutManager.childCount
        if (childCount == 0) {
            return null
        }

        val helper = getOrientationHelper(layoutManager)
        var closestChild: View? = null
        val center: Int
        // With clipToPadding the center is the middle of the padded area, e.g. start padding 16
        // and total space 300 give 166.
        if (layoutManager.clipToPadding) {
            center = helper.startAfterPadding + helper.totalSpace / 2
        } else {
            center = helper.end / 2
        }
        var absClosest = Integer.MAX_VALUE

        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i)
            if (child != null && canSnapToChild(child)) {
                val childCenter = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2
                val absDistance = Math.abs(childCenter - center)

                /** if child center is closer than previous closest, set it as closest  */
                if (absDistance < absClosest) {
                    absClosest = absDistance
                    closestChild = child
                }
            }
        }
        return closestChild
    }

    /**
     * Returning false leaves the fling to RecyclerView; snapping happens once the scroll settles.
     */
    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        return false
    }

}
