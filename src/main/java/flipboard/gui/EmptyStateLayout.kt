/*
 * Stacks a recycler view wrapper and a text view, both inflated from one layout, and lets callers
 * show exactly one of them at a time. Callers fill the list through the getter.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import res.R

/**
 * Wraps the [ActivePageRecyclerViewWrapper] with a static empty state view.
 */
class EmptyStateLayout(context: Context) : FrameLayout(context) {
    private val recyclerView: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView

    init {
        inflate(context, R.layout.empty_list_state, this)
        recyclerView = findViewById(R.id.empty_list_state_recycler_view)
        emptyStateView = findViewById(R.id.empty_list_state_empty_state_view)
    }

    /**
     * Both views are switched in opposite directions, and the hidden one is GONE so it takes no
     * layout space.
     */
    fun setEmptyStateVisible(visible: Boolean) {
        emptyStateView.visibility = if (visible) View.VISIBLE else View.GONE
        recyclerView.visibility = if (visible) View.GONE else View.VISIBLE

    }

    fun getActivePageRecyclerViewWrapper(): ActivePageRecyclerViewWrapper {
        return recyclerView
    }
}
