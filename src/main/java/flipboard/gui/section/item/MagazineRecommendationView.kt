/*
 * Shows a horizontal, page-snapping carousel of recommended magazines for one feed item, under
 * fixed header and subheader strings. bind stores the item and section, asks the shared commentary
 * fetcher for activity on the child items, and installs the adapter, snap helper and spacing. The
 * scroll listener set up in init and onActiveChanged both read the item and section saved by bind,
 * so bind must run before either fires. Once a scroll settles, the children on screen are reported
 * to the usage tracker; becoming active records one display of the whole carousel.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import app.ads2.findActivity
import flipboard.gui.FLTextView
import flipboard.gui.SpaceItemDecoration
import flipboard.gui.section.SectionViewTracker as SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import listeners.ActiveStateListener
import resources.DimenRes
import app.res3.IdRes
import resources.LayoutRes
import app.res3.StringRes

class MagazineRecommendationView(context: Context) : ConstraintLayout(context),
    ItemView,
    ActiveStateListener {

    private val rootView = LayoutInflater.from(context).inflate(LayoutRes.magazine_recommendation_card_carousel_view, this)

    private val headerText = rootView.findViewById<FLTextView>(IdRes.magazine_rec_framing_header)
    private val subheaderText = rootView.findViewById<FLTextView>(IdRes.magazine_rec_framing_subheader)
    private val carouselList = rootView.findViewById<RecyclerView>(IdRes.magazine_carousel_list)
    /**
     * Horizontal and not reversed, so adapter position 0 is the leftmost card; the scroll listener
     * reads visible positions from this same manager.
     */
    private val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    /**
     * Optional, so with no tracker set, scroll and display reporting are skipped without error.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        carouselList.layoutManager = layoutManager
        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val items = feedItem.items ?: return
                    val maxIndex = items.size - 1
                    // Both ends are clamped into the child list so subList gets valid indices. For
                    // example, with 5 children and cards 1 to 2 on screen, subList(1, 3) reports
                    // children 1 and 2.
                    val firstVisible = layoutManager.findFirstVisibleItemPosition().coerceIn(0, maxIndex)
                    val lastVisible = layoutManager.findLastVisibleItemPosition().coerceIn(0, maxIndex)

                    // report the items currently on screen once scrolling has settled
                    val visible = items.subList(firstVisible, lastVisible + 1)
                    sectionViewUsageTracker?.addRemoteIds(visible, feedItem)
                }
            }
        })
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun bind(parent: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        headerText.text = context.getString(StringRes.magazine_rec_header_text)
        subheaderText.text = context.getString(StringRes.magazine_rec_subheader_text)
        // A new snap helper is built on every bind, but it is attached only when the list has no
        // fling listener yet.
        val helper = PagerSnapHelper()

        feedItem.items?.let { storeBySocialId(it) }
        carouselList.adapter = MagazineAdapter(section, feedItem.items ?: emptyList())
        // SnapHelper.attachToRecyclerView throws IllegalStateException if a fling listener is
        // already set, so this check keeps a rebind from crashing.
        if (carouselList.onFlingListener == null) helper.attachToRecyclerView(carouselList)
        val space = resources.getDimensionPixelSize(DimenRes.carousel_item_spacing)
        // Decorations accumulate, so adding one on every bind would widen the gaps each time the
        // view is reused.
        if (carouselList.itemDecorationCount == 0) carouselList.addItemDecoration(SpaceItemDecoration(space))
    }

    /**
     * Only children whose section has a socialId are passed, keyed by that id; if two children
     * share an id, associateBy keeps the later one.
     */
    private fun storeBySocialId(items: List<FeedItem>) {
        FlipboardManager.instance.commentaryFetcher.fetchActivityForItems(
            items.filter { it.section?.socialId != null }
                .associateBy { it.section!!.socialId!! }
        )
    }

    override fun setActionClickListener(position: Int, onClickListener: OnClickListener) {
    }

    fun isDismissable(): Boolean = false
    override fun onPageOffsetChange(offset: Int): Boolean = false
    override fun getView(): View = this

    /**
     * While active, the display is logged with the item's insert index and the activity's sheet
     * touch mode is turned off; going inactive restores the saved touch state. The return value
     * mirrors isActive.
     */
    override fun onActiveChanged(isActive: Boolean): Boolean {
        if (isActive) {
            sectionViewUsageTracker?.recordItemDisplay(section, feedItem, "pageboxCarousel", "recommended_topic_magazines", feedItem.itemInsertIndex)
            findActivity().setSheetTouchMode(false, false)
        } else {
            findActivity().restoreTouchState()
        }
        return isActive
    }
}
