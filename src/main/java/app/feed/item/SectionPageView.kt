package app.feed.item

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads.AdPlacementConfig
import app.ads2.SectionActions
import app.ads2.SectionStateStore
import app.quaravan.QuaraVanView
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.board.SectionView
import flipboard.gui.section.SectionViewTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.BriefingAdManager
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable
import java.util.TreeMap

/** Shows a section as a vertically scrolling list of feed rows, with pull-to-refresh; the ad manager's ads are placed in the list as it scrolls. */
class SectionPageView(
    private val activity: FlipboardActivity,
    model: SectionStateStore,
    private val section: Section,
    navFrom: String,
    launchedFromOtherApp: Boolean,
    isInHomeCarousel: Boolean,
    topOffset: Int,
    onSubsectionSelected: (ValidSectionLink) -> Unit,
    parentSection: Section? = null,
    tabs: List<ValidSectionLink>? = null,
    state: QuaraVanView.StateHolder? = null,
    navFromSection: Section? = null,
    navFromItem: FeedItem? = null,
    navFromFilter: UsageEvent.Filter? = null
) : SectionView {

    private val layoutManager = LinearLayoutManager(activity)
    private val recyclerView = ActivePageRecyclerViewWrapper(activity)
    private val refreshLayout = SwipeRefreshLayout(activity)
    /**
     * Placed ads keyed by adapter position, kept in position order; the ad manager reads this map
     * through getPlacedAds. A full refresh clears it with the rows, since the old positions no
     * longer apply.
     */
    private val placedAds = TreeMap<Int, AdManager.AdHolder>()
    private val floatingViewCoordinator = FloatingViewCoordinator()
    private val adManager = BriefingAdManager(activity, false, adQueryConfig = AdPlacementConfig(), getPlacedAds = { placedAds }, tryToPlaceAd = { placeAd(it) })
    private val actionHandler = SectionActions(activity, parentSection, section, onSubsectionSelected, model, navFromItem,
        refreshLayout, null, navFrom, null)
    private val adapter: FeedAdapter
    private var itemSubscription: Disposable? = null

    init {
        val metrics = activity.resources.displayMetrics
        val adEventHandler = object : AdViewHolder.EventHandler {
            // NativeAdItemViewHolder calls onAdShown as it binds the ad, onAdClicked as it is tapped (which opens the ad, as a
            // flipped native ad does) and onAdExpanded once its row is seen (as BriefingAdManager's native ads log it)
            override fun onAdShown(ad: Ad) {}
            override fun onAdClicked(ad: Ad, view: View) {
                AdManager.handleAdClick(activity, section, ad, ad.item?.refersTo?.sourceURL)
                AdManager.logAdClick(ad.item?.refersTo?.clickValue, ad.item?.refersTo?.clickTrackingUrls, ad, true)
            }
            override fun onAdExpanded(ad: Ad) = adManager.logAdImpression(ad, ad.impression_tracking_urls, AdManager.AdEventType.IMPRESSION)
            override fun onAdDismissed(ad: Ad) {}
        }
        // Rows get the screen height less the top offset, e.g. 2400 - 200 = 2200 px, the part of
        // the screen below the offset.
        adapter = FeedAdapter(activity, layoutManager, adManager, section, parentSection, tabs, state, actionHandler, adEventHandler,
            null, isInHomeCarousel, metrics.widthPixels, metrics.heightPixels - topOffset,
            SectionViewTracker(isInHomeCarousel, parentSection, navFromSection, navFromItem, navFromFilter))
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(adapter.getDecoration())
        recyclerView.setPageActive(true)   // the page is shown as it is made (QuaraVanView's flipped pages are made active too)
        // With clipToPadding off, the first row starts below the top offset, yet rows scroll up
        // through it instead of being cut at the padding.
        recyclerView.clipToPadding = false
        recyclerView.setPadding(0, topOffset, 0, 0)
        refreshLayout.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The spinner travels from topOffset to twice topOffset, e.g. 150 to 300 px, so it shows
        // below the offset instead of behind it.
        refreshLayout.setProgressViewOffset(false, topOffset, topOffset * 2)
        refreshLayout.setOnRefreshListener { refresh() }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = requestAd()
        })
    }

    /** Asks the ad manager for the next ad as the list scrolls (it paces its requests itself). */
    private fun requestAd() {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // The gap since the last ad counts from the last visible row, and a negative last-placed
        // index counts as 0. For example, last 14 with index -1 gives 14, and last 14 with an ad
        // at 8 gives 6.
        adManager.requestAd(section, section.remoteId, first, last, first, last - maxOf(adManager.getLastPlacedAdIndex(), 0), false,
            floatingViewCoordinator, { adapter.getSourceUrls(last) }, { adapter.buildBrandSafetyConfig(last) })
    }

    /** Places a fetched ad below the rows seen so far, and keeps its position. */
    private fun placeAd(adHolder: AdManager.AdHolder) {
        // The ad is offered at the end of the adapter; the callback lets the ad manager swap it
        // out when it turns out brand unsafe.
        adapter.placeAd(adHolder, adapter.itemCount, layoutManager.findLastVisibleItemPosition(), floatingViewCoordinator) {
            adManager.replaceBrandUnsafeAd(adHolder, section, floatingViewCoordinator)
        }
        // The position is read back from the adapter by identity; when the ad is not among the
        // rows, nothing is recorded.
        val index = adapter.getItemsCopy().indexOfFirst { (it as? AdItemBase<*>)?.adHolder === adHolder }
        if (index >= 0) placedAds[index] = adHolder
    }

    fun getContentView(): View = refreshLayout

    fun addScrollListener(listener: RecyclerView.OnScrollListener) = recyclerView.addOnScrollListener(listener)

    fun removeScrollListener(listener: RecyclerView.OnScrollListener) = recyclerView.removeOnScrollListener(listener)

    override fun onCreate(bundle: Bundle?) {
        // Rows already in the section are added and flushed before the saved scroll state is
        // restored, so the state has rows to apply to.
        section.items.forEach { item -> item.toValidItem()?.let { adapter.addFeedItem(it) } }
        adapter.flushPending()
        bundle?.getParcelable<android.os.Parcelable>(STATE_LIST)?.let { layoutManager.onRestoreInstanceState(it) }
        // Item events are handled on the UI thread because each one touches the adapter or the
        // refresh spinner.
        itemSubscription = section.itemEventBus.events().subscribe { event ->
            activity.runOnUiThread { onItemEvent(event) }
        }
        // An empty section starts a fetch at once; its rows then arrive through the item events.
        if (section.items.isEmpty()) {
            FeedUpdater.refreshSectionDefaults(section, false, section.shouldFetchRemote())
        }
    }

    private fun onItemEvent(event: Section.ItemEvent) {
        // Load-more batches neither show the spinner nor clear rows; only a full refresh empties
        // the list and placedAds. Rows added by Item events are flushed on End.
        when (event) {
            is Section.ItemEvent.Beginning -> if (!event.isLoadMore) refreshLayout.isRefreshing = true
            is Section.ItemEvent.Refresh -> if (!event.isLoadMore) { adapter.clear(); placedAds.clear() }
            is Section.ItemEvent.Item -> event.item.toValidItem()?.let { adapter.addFeedItem(it) }
            is Section.ItemEvent.End -> {
                adapter.flushPending()
                refreshLayout.isRefreshing = false
            }
            is Section.ItemEvent.Failure -> refreshLayout.isRefreshing = false
            else -> {}
        }
    }

    override fun saveState(): Bundle? = Bundle().apply { putParcelable(STATE_LIST, layoutManager.onSaveInstanceState()) }

    /**
     * Also true with no rows, when the first visible position is -1.
     */
    override fun isFirstPage(): Boolean = layoutManager.findFirstVisibleItemPosition() <= 0

    override fun scrollToPage(pageIndex: Int) = recyclerView.scrollToPosition(pageIndex)

    override fun onVisibilityChanged(visible: Boolean) {
        // INVISIBLE keeps the list's layout while hidden, and the page stops counting as active.
        recyclerView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        recyclerView.setPageActive(visible)
    }

    override fun getItems(): List<FeedItem>? = section.items

    /**
     * animate is not used; the swipe gesture is only turned on or off.
     */
    override fun setRefreshEnabled(enabled: Boolean, animate: Boolean) {
        refreshLayout.isEnabled = enabled
    }

    override fun refresh() {
        // When no refresh starts, the swipe's spinner is stopped here; otherwise the End or
        // Failure event stops it.
        if (!FeedUpdater.refreshSectionDefaults(section, false, true)) {
            refreshLayout.isRefreshing = false
        }
    }

    override fun isNglEnabled(): Boolean = true

    override fun getCurrentSection(): Section? = section

    /**
     * Disposing stops section events from reaching this view after it is destroyed.
     */
    override fun onDestroy() {
        itemSubscription?.dispose()
        adManager.destroy()
    }

    companion object {
        private const val STATE_LIST = "section_page_list_state"
    }
}
