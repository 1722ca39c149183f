/*
 * Lays out a hosted child item view above a horizontal RecyclerView of similar items and leaves
 * that list's touch region to the list. bind fills the list from the item's similarItems, and
 * setChildView supplies the upper view. onMeasure sizes the recycler first, so the child takes
 * whatever height is left. onLayout stacks the child and then the recycler from the top padding,
 * and it records the edge that onInterceptTouchEvent checks.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.MarginLayout
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import listeners.ActiveStateListener
import app.res3.DrawableIds
import app.res3.IdRes
import app.res3.StringIds
import app.ads2.findActivity

internal class ModuleContainerView(context: Context) : MarginLayout(context), ItemView, ActiveStateListener {

    private val recyclerView: RecyclerView by ViewBindings.bindView(this, IdRes.module_recycler_view)

    lateinit var section: Section
    lateinit var feedItem: FeedItem
    var adapter: SimilarItemsAdapter? = null
    /**
     * The view added by setChildView. Action click listeners are forwarded to it and are dropped
     * while it is null.
     */
    private var childViewHolder: ItemView? = null
    /**
     * Set in onLayout and read by onInterceptTouchEvent. Both stay 0 until the first layout, so
     * before then every down or move event passes the checks and is not intercepted.
     */
    private var recyclerTop: Int = 0
    private var recyclerLeft: Int = 0
    var sectionViewUsageTracker: SectionViewTracker? = null

    init {
        LayoutInflater.from(context).inflate(StringIds.module_container, this)
    }

    override fun getItem(): FeedItem = feedItem

    override fun setActionClickListener(component: Int, listener: View.OnClickListener) {
        childViewHolder?.setActionClickListener(component, listener)
    }

    /**
     * Only notifies the hosting activity and keeps no state.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            findActivity().onItemActivated(false, false)
        } else {
            findActivity().onItemDeactivated()
        }

        return active
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        // A null similarItems list still builds an adapter, an empty one.
        val items = item.similarItems ?: emptyList()
        val adapter = SimilarItemsAdapter(context, section, items)
        this.adapter = adapter
        recyclerView.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // bind can run more than once on the same view, so the spacing decoration is added only
        // when none exists. This keeps the gap from growing on each rebind.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(
            HorizontalSpacingDecoration(
                resources.getDimensionPixelSize(
                    DrawableIds.similar_items_spacing,
                ),
            ),
        )
        recyclerView.adapter = adapter
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Touches inside the recycler view's area are left to the recycler view
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }

        if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }

        // Every other event, including ACTION_UP and events outside the region, goes to the
        // MarginLayout default.
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        var childTop = paddingTop
        childTop = MarginLayout.layoutTop(
            childViewHolder?.view,
            childTop,
            paddingLeft,
            right - left - paddingRight,
            17,
        )

        MarginLayout.layoutTop(
            recyclerView,
            childTop,
            paddingLeft,
            right - left - paddingRight,
            17,
        )

        // Takes the boundary from this view's bottom minus the recycler's measured height. For
        // example, a bottom of 900 with a 300-tall list sets recyclerTop to 600.
        recyclerTop = bottom - recyclerView.measuredHeight
        recyclerLeft = left
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The spec sizes are used as-is whatever their mode, so this view takes the full space
        // offered.
        setMeasuredDimension(width, height)
        // The list is measured before the child so its outer height, margins included, can be
        // taken off the total. With a height of 800 and an outer height of 200, the child is
        // measured exactly 600 tall at the full width.
        measureChildView(recyclerView, widthMeasureSpec, heightMeasureSpec)
        val remainingHeight = height - MarginLayout.getOuterHeight(recyclerView)
        measureChildView(
            childViewHolder?.view, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY),
        )
    }

    fun setChildView(childViewHolder: ItemView) {
        this.childViewHolder = childViewHolder
        // Adding the view as a child lets onMeasure and onLayout place it above the list.
        addView(childViewHolder.view)
    }

    override fun onPageOffsetChange(inset: Int): Boolean = false

    override fun getView(): ModuleContainerView = this

    override fun isFullBleed(): Boolean = false

    /**
     * Gives each item the same spacing on both sides. Adjacent items end up 2 × spacing apart, and
     * the outer items keep spacing at the list ends.
     */
    class HorizontalSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            outRect.left = spacing
            outRect.right = spacing
        }
    }
}
