/*
 * Shows a titled horizontal carousel of a feed item's children and reports which children are on
 * screen to the section usage tracker. Styled attributes read at construction fix the tile type.
 * The tile type picks both the inflated layout and the edge offset given to the spacing
 * decoration. Each updateContent call builds a fresh adapter from the item's children and queues
 * one visibility report after the next layout. Later reports come when scrolling settles, but only
 * while setActive was last called with true.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.util.setTextOrHide
import flipboard.gui.SpaceItemDecoration
import flipboard.model.FeedItem
import app.res3.DrawableIds
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StyleableIds
import androidx.recyclerview.widget.LinearSnapHelper as CarouselSnapHelper
import app.ads2.findActivity

internal class DiscoveryModuleCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseSectionItemView(context, attrs, defStyleAttr) {

    /**
     * Fixed in init from the tileType attribute and passed to every adapter that updateContent
     * builds.
     */
    private lateinit var adapterTileType: AdapterTileType
    private val layoutResId: Int
    private val edgeOffset: Int
    private var itemSpacing: Int

    /**
     * Children of the current item. reportVisibleItems slices this list by adapter position, so it
     * must match the list submitted to the adapter.
     */
    private var items: List<FeedItem> = emptyList()

    private lateinit var discoveryModuleCarouselAdapter: FeedItemTileAdapter
    /**
     * Gate for the scroll-idle reports, and only setActive writes it.
     */
    private var isActive: Boolean = false

    private val itemView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    private val subtitleView: TextView?

    init {
        val array = context.obtainStyledAttributes(attrs, StyleableIds.DiscoveryModuleView, 0, 0)
        itemSpacing = array.getDimensionPixelSize(StyleableIds.DiscoveryModuleView_itemSpacing, context.resources.getDimensionPixelSize(DrawableIds.discovery_module_item_spacing))
        // The attribute is read as an AdapterTileType ordinal. A missing attribute reads as -1,
        // and -1 or any out-of-range value makes getOrNull return null, so both fall back to
        // STANDARD_SQUARE.
        adapterTileType = AdapterTileType.values().getOrNull(array.getInt(StyleableIds.DiscoveryModuleView_tileType, -1))
            ?: AdapterTileType.STANDARD_SQUARE
        array.recycle()

        layoutResId = when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> StringIds.discovery_module_carousel_square
            AdapterTileType.TALL -> StringIds.discovery_module_carousel_tall
        }

        edgeOffset = context.resources.getDimensionPixelOffset(when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> DrawableIds.discovery_module_square_edge_offset
            AdapterTileType.TALL -> DrawableIds.discovery_module_tall_edge_offset
        })

        itemView = LayoutInflater.from(context).inflate(layoutResId, this)
        recyclerView = itemView.findViewById(IdRes.discovery_module_recycler_view)
        titleView = itemView.findViewById(IdRes.discovery_module_title_view)
        subtitleView = itemView.findViewById(IdRes.discovery_module_subtitle_view)

        recyclerView.addItemDecoration(SpaceItemDecoration(itemSpacing, edgeOffset))
        // Snapping settles the list on an item after a fling, before the idle state checked below
        // is reached.
        CarouselSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive) {
                    reportVisibleItems()
                }
            }
        })
    }

    private fun reportVisibleItems() {
        val section = section ?: return
        val sectionViewUsageTracker = this.sectionViewUsageTracker ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // An empty carousel has no visible range to report
        if (items.isEmpty()) return

        val lastIndex = items.size - 1
        // Positions can be RecyclerView.NO_POSITION (-1), so both ends are clamped into the list.
        // With 10 items and positions 2 and 4 the slice is subList(2, 5), three items, while -1
        // and -1 become a one-item slice at index 0.
        val firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition().coerceIn(0, lastIndex)
        val lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition().coerceIn(0, lastIndex)
        val visibleItems = items.subList(firstVisibleItemIndex, lastVisibleItemIndex + 1)
        sectionViewUsageTracker.updateDiscoModule(visibleItems, feedItem, section, "discovery_module_carousel")
    }

    override fun updateContent() {
        // A new adapter is created on every update, so nothing from the previous item's list
        // carries over.
        discoveryModuleCarouselAdapter = FeedItemTileAdapter(adapterTileType, section)
        setTextOrHide(titleView, item.title)
        subtitleView?.let { setTextOrHide(it, item.subtitle) }

        items = item.items ?: emptyList()
        // Each child gets this module's feedItem as its parentGroup before the list is submitted.
        for (item in items) {
            item.parentGroup = feedItem
        }

        discoveryModuleCarouselAdapter.submitList(items)
        recyclerView.adapter = discoveryModuleCarouselAdapter

        // Reports the first visible range once the new adapter has been laid out. The listener
        // removes itself on its first call, so each update yields one report, and unlike the
        // scroll path this report does not check isActive.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    reportVisibleItems()
                }
            },
        )
    }

    override fun setActive(active: Boolean): Boolean {
        // Stores the flag for the scroll listener and notifies the hosting activity, returning the
        // requested state unchanged.
        super.setActive(active)
        isActive = active
        if (active) {
            findActivity().onItemActivated(false, false)
        } else {
            findActivity().onItemDeactivated()
        }
        return active
    }
}
