/*
 * Computes per-item offsets that put even horizontal gaps between grid columns and a vertical gap
 * above every row but the first. Each item's left and right insets come from its first and last
 * occupied column, so a full gap is split between neighbours and the outer edges get none. RTL
 * layouts swap the two sides.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.util.BottomSheetUtil

class GridSpacingItemDecoration2(
        context: Context,
        private val spanCount: Int,
        private val horizontalSpacingPx: Int = BottomSheetUtil.dpToPx(context, 2f),
        private val verticalSpacingPx: Int = BottomSheetUtil.dpToPx(context, 2f)) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)
        // Only GridLayoutManager provides span data, so with any other layout manager the offsets
        // are left unset.
        val lm = parent.layoutManager as? GridLayoutManager ?: return
        val groupIndex = lm.spanSizeLookup.getSpanGroupIndex(itemPosition, spanCount)
        val spanIndex = lm.spanSizeLookup.getSpanIndex(itemPosition, spanCount)
        val span = lm.spanSizeLookup.getSpanSize(itemPosition)
        val column = spanIndex % spanCount
        val lastColumn = (spanIndex + span - 1) % spanCount
        val horizontal = horizontalSpacingPx
        // With spanCount 3 and 6px spacing, columns 0, 1 and 2 get left insets of 0, 2 and 4 and
        // right insets of 4, 2 and 0, so each inner gap adds up to 6.
        val left = horizontal * column / spanCount
        val right = horizontal - horizontal * (lastColumn + 1) / spanCount
        if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            outRect.left = right
            outRect.right = left
        } else {
            outRect.left = left
            outRect.right = right
        }
        if (groupIndex > 0) {
            outRect.top = verticalSpacingPx
        }
    }

    companion object
}
