package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds top spacing to the first row only. No side or bottom offsets are applied.
 */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacingHeight: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Add spacing height above the items of the first row, assuming each item takes up exactly one column.
        val itemPosition: Int = parent.getChildAdapterPosition(view)
        // With spanCount 3, positions 0, 1 and 2 get spacingHeight on top. Position 3 onward gets
        // 0.
        outRect.set(0, if (itemPosition < spanCount) spacingHeight else 0, 0, 0)
    }
}
