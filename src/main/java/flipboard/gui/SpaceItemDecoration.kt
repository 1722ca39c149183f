/*
 * Spaces a horizontal list: inner sides get half of horizontalSpace, so two neighbours sum to one
 * full gap, while the outer side of the first and last items gets edgeSpace.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration(horizontalSpace: Int, private val edgeSpace: Int = horizontalSpace) : RecyclerView.ItemDecoration() {

    private val halfHorizontalSpace: Int = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        val position = parent.getChildAdapterPosition(view)
        when (position) {
            0 -> outRect.set(edgeSpace, 0, halfHorizontalSpace, 0)
            // With a single item, the first-position case wins. An odd space loses a pixel, since
            // 9 becomes 4 per side.
            adapter.itemCount - 1 -> outRect.set(halfHorizontalSpace, 0, edgeSpace, 0)
            else -> outRect.set(halfHorizontalSpace, 0, halfHorizontalSpace, 0)
        }
    }
}
