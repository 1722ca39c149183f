package flipboard.gui

/** Keeps the floating ad views of a feed by their position in the feed, and drops them when dismissed or replaced. */
class FloatingViewCoordinator {

    private val floatingViews = mutableMapOf<Int, FloatingViewHolder<*>>()
    private var onFloatingViewRemoved: (() -> Unit)? = null

    fun addFloatingView(holder: FloatingViewHolder<*>, position: Int) {
        floatingViews[position] = holder
        holder.setOnFloaterDismissListener { dismissedPosition -> removeFloatingView(dismissedPosition) }
    }

    fun removeFloatingView(position: Int) {
        val removed = floatingViews.remove(position) ?: return
        removed.setOnFloaterDismissListener(null)
        onFloatingViewRemoved?.invoke()
    }

    fun remove(position: Int) = removeFloatingView(position)

    fun setOnFloatingViewRemoved(listener: () -> Unit) {
        onFloatingViewRemoved = listener
    }
}
