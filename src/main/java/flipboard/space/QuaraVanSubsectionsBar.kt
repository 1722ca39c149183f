/*
 * Draws a horizontal bar of subsection titles, backed by a RecyclerView with a SubsectionsAdapter,
 * next to a separate header view. bindSubsections fills the adapter and marks the current
 * subsection. It also restores the list's scroll position from a StateHolder owned by the caller,
 * and onDetachedFromWindow writes the position back into that holder. The bar hides itself only
 * when both the list and the header are hidden. A touch that starts on it switches the hosting
 * activity's sheet touch mode.
 */
package flipboard.space

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.ValidSectionLink
import res.R
import app.quaravan.QuaraVanView
import app.android.util.getThemeDataValue

class QuaraVanSubsectionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private val adapter = SubsectionsAdapter()

    /**
     * Inflating with the bar as root attaches the layout to it, which is why the header view can
     * later be found with findViewById on the bar itself.
     */
    private val recyclerView =
        LayoutInflater.from(context).inflate(R.layout.topic_space_subsections_bar, this)
            .findViewById<RecyclerView>(R.id.topic_space_subsections_recyclerview).apply {
            adapter = this@QuaraVanSubsectionsBar.adapter
            // The decoration gets the bar so it can read the adapter's current list size when
            // deciding which item is last.
            addItemDecoration(SubsectionSpacingDecoration(this@apply, this@QuaraVanSubsectionsBar))
        }

    private val headerView = findViewById<View>(R.id.topic_space_subsections_recyclerview_header_view)
    /**
     * The holder is kept so that the scroll state can be written back into the same object when
     * the view detaches.
     */
    private var savedState: QuaraVanView.StateHolder? = null
    private var _isSubsectionBarVisible = true
    val isSubsectionBarVisible get() = _isSubsectionBarVisible
    val isHeaderViewVisible: Boolean
        get() = _isHeaderViewVisible

    private var _isHeaderViewVisible = true

    /**
     * The bar stays VISIBLE while either part is shown. For example, a hidden header with a shown
     * list keeps the bar visible, and only when both are hidden does it become GONE.
     */
    private fun calculateVisibility() =
        if (isSubsectionBarVisible || isHeaderViewVisible) {
            View.VISIBLE
        } else View.GONE

    init {
        setBackgroundColor(getThemeDataValue(context, R.attr.barBackgroundColor))
    }

    fun bindSubsections(
        subsections: List<ValidSectionLink>,
        currentSectionRemoteId: String?,
        stateHolder: QuaraVanView.StateHolder?,
        onUserSelectedSubsection: (ValidSectionLink) -> Unit
    ) {
        // The index is -1 when no subsection's remoteId equals the given id, and the adapter then
        // highlights nothing.
        val position = subsections.indexOfFirst { it.remoteId == currentSectionRemoteId }
        adapter.setSubsections(subsections, position, onUserSelectedSubsection)

        savedState = stateHolder
        // A null holder, or one with no saved parcelable, leaves the list at its default scroll
        // position.
        stateHolder?.parcelable?.let {
            (recyclerView.layoutManager as LinearLayoutManager).onRestoreInstanceState(it)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first event of each gesture changes the sheet touch mode, and every event is
        // still dispatched normally afterwards.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (context as? FlipboardActivity)?.setSheetTouchMode(
                false,
                true
            )
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // The state is stored into the holder from the last bindSubsections call; nothing is saved
        // if that holder was null.
        savedState?.parcelable = recyclerView.layoutManager?.onSaveInstanceState()

        super.onDetachedFromWindow()
    }

    fun setHeaderViewVisible(visible: Boolean) {
        headerView.visibility = if (visible) View.VISIBLE else View.GONE
        _isHeaderViewVisible = visible
        visibility = calculateVisibility()
    }

    fun setShowUnderline(showUnderline: Boolean) = adapter.setShowUnderline(showUnderline)

    fun setSubsectionBarVisible(visible: Boolean) {
        recyclerView.visibility = if (visible) View.VISIBLE else View.GONE
        _isSubsectionBarVisible = visible
        visibility = calculateVisibility()
    }

    /**
     * Pads the start of the first item and the end of the last item.
     */
    private class SubsectionSpacingDecoration constructor(
        recyclerView: RecyclerView,
        val bar: QuaraVanSubsectionsBar
    ) : RecyclerView.ItemDecoration() {
        /**
         * This is a worked example of the edge offset: with a subsection spacing of 16px and an
         * edge spacing of 24px, halfSpacing is 8 and remainingSpacing is 16.
         */
        private val halfSpacing =
            recyclerView.resources.getDimensionPixelSize(R.dimen.subsection_spacing) / 2
        private val remainingSpacing =
            recyclerView.resources.getDimensionPixelSize(R.dimen.subsections_bar_edge_spacing) - halfSpacing

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            when (position) {
                // The indexed assignment is Rect.set(left, top, right, bottom), so the first item
                // gets only a left offset and the last only a right one. With a single item,
                // position 0 matches the first branch, so only the left offset applies.
                0 -> outRect[remainingSpacing, 0, 0] = 0
                bar.adapter.subsections.lastIndex -> outRect[0, 0, remainingSpacing] = 0
            }
        }
    }
}
