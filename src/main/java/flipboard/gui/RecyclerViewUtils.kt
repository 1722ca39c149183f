/*
 * Adds a RecyclerView property that lists the bound view holders of fully visible items, and a
 * helper that sets start/end margins.
 */
package flipboard.gui

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

val RecyclerView.currentCompletelyVisibleViewHolders: List<RecyclerView.ViewHolder>
    get() {
        val layoutManager = layoutManager as? LinearLayoutManager
        val adapter = adapter

        if (layoutManager != null && adapter != null && adapter.itemCount > 0) {
            val maxPosition = adapter.itemCount - 1
            // When no item is fully visible, the finder returns -1. Clamping turns that into 0, so
            // the range becomes 0..0.
            val first = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, maxPosition)
            val last = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, maxPosition)

            // Positions with no holder found are skipped.
            return IntRange(first, last)
                .mapNotNull { position ->
                    findViewHolderForAdapterPosition(position)
                }
        }

        return emptyList()
    }

inline fun ViewGroup.MarginLayoutParams.setMargins(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
    // Resolves start and end into left and right for the current layout direction.
    resolveLayoutDirection(layoutDirection)
}
