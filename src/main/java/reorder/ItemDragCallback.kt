/*
 * Drives drag-to-reorder for a RecyclerView through ItemTouchHelper, with swiping turned off. An
 * item can be dragged only when the callback is enabled and the Listener allows its holder. Grids
 * move in four directions, lists only up and down. onSelectedChanged records the start position,
 * onMove lets the listener move the item at each step and remembers the last target, and clearView
 * passes start, end and drop target to onMoveCommitted once, then resets.
 */
package reorder

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Lets the user long-press and drag items of a list or grid to reorder them; the [Listener] moves the items and commits the drop. */
class ItemDragCallback(
    private val listener: Listener,
    private val layoutManager: RecyclerView.LayoutManager,
    private val enabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun isDragEnabled(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
        fun onMoveCommitted(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
        fun onDragStateChanged(state: Int) {}
        fun onDragStarted(position: Int) {}
    }

    /**
     * NO_POSITION means no drag is in progress. clearView commits only when a start position was
     * recorded.
     */
    private var dragFromPosition = RecyclerView.NO_POSITION
    private var dropTarget: RecyclerView.ViewHolder? = null

    override fun isLongPressDragEnabled() = enabled

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!enabled || !listener.isDragEnabled(viewHolder)) {
            return makeMovementFlags(0, 0)
        }
        val dragFlags = if (layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A target the listener won't drag can't be displaced either, so hovering over it is
        // refused.
        if (!listener.isDragEnabled(target)) {
            return false
        }
        listener.onItemMoved(viewHolder, target)
        dropTarget = target
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            // If the holder has no adapter position, this stays NO_POSITION and clearView commits
            // nothing.
            dragFromPosition = viewHolder.adapterPosition
            dropTarget = null
            listener.onDragStarted(dragFromPosition)
        }
        // Called for every state, including idle when the drag ends.
        listener.onDragStateChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val fromPosition = dragFromPosition
        if (fromPosition != RecyclerView.NO_POSITION) {
            // If onMove never succeeded, the dragged holder stands in as the drop target. Example:
            // dragging from 2 over 3 and then 4 commits from 2 to the holder's current position 4,
            // with the holder at 4 as the target.
            listener.onMoveCommitted(fromPosition, viewHolder, viewHolder.adapterPosition, dropTarget ?: viewHolder)
        }
        dragFromPosition = RecyclerView.NO_POSITION
        dropTarget = null
    }
}
