/*
 * Shows one storyboard feed item as a horizontal carousel, where each page is a part of a child
 * item or a companion ad, over a background image that pans. bind builds the page list with
 * buildCarouselItems and registers this view as the CarouselView adapter and page listener. The
 * carousel then calls createPageView for each page. onPageScrolled moves the background, and
 * onPageSelected tracks page changes and ad impressions. setActive starts and stops view timing,
 * the seen-ad subscription and the verification session. setViewFlags and setStoryBoardListeners
 * must run before pages are created or selected, because those lateinit fields are read there.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import app.android.util.isNotEmpty
import app.android.util.subscribeOnMainThread
import flipboard.app.flipping.FlipManager
import flipboard.gui.CarouselView
import flipboard.gui.TextIntf as FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselItem
import flipboard.gui.section.SectionViewAdapter as SectionPagerAdapter
import flipboard.gui.section.SectionViewTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicInteger
import resources.R
import io.reactivex.rxjava3.disposables.Disposable
import listeners.ActiveStateListener
import app.ads2.SocialHelper
import app.ads2.bindToView
import app.ads2.findActivity
import app.ads.NativeAdSession

/**
 * This class is used when presenting story board items for a user.
 *
 * Story Boards can either be of type multi page item or storyboard album. Both types will
 * display in this view.
 *
 * In this view a page can either be a feed item or a companion ad.
 */

class StoryBoardView : FrameLayout, ItemView, ActiveStateListener, CarouselView.CarouselAdapter<StoryBoardView.StoryBoardCarouselItem>, ViewPager.OnPageChangeListener {
    private val carouselView: CarouselView by bindView(R.id.story_board_view)
    private val panningBackgroundImageView: PanningImageView by bindView(R.id.panning_background_image_view)
    var feedItem: FeedItem? = null
    private lateinit var section: Section
    private var originSection: Section? = null
    /**
     * Set in bind. Every page index used by onPageSelected, setActive and trackPageShown indexes
     * into this list.
     */
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    /**
     * This field and the two below are only assigned by setViewFlags and setStoryBoardListeners,
     * so reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    //Vars for tracking view time and ad metrics
    private var baseIndex : Int = 0
    /**
     * Holds the previous positionOffsetPixels, not a page index, so onPageScrolled can pan by the
     * pixel delta.
     */
    private var lastPageIndex : Int = 0
    var sectionViewUsageTracker: SectionViewTracker? = null
    private var impressionSubscription: Disposable? = null
    private var verificationController: NativeAdSession? = null
    /**
     * Counts seenAds events for this storyboard's flintAd while the view is active; reset on each
     * activation.
     */
    private val impressionCount: AtomicInteger = AtomicInteger(0)
    /**
     * -1 means no view timing is running; setActive only logs a viewed metric when this is
     * positive.
     */
    private var viewedAtMillis = -1L
    /**
     * Carousel indexes of the first and last page of a multi-page child; -1 when there is none,
     * and each later multi-page child overwrites them.
     */
    private var firstItemPage = -1
    private var lastItemPage = -1
    /**
     * Distinct items whose display metric was logged; its size is sent with the viewed metric and
     * it is cleared on deactivation.
     */
    private val trackedItems = ArrayList<FeedItem>()
    /**
     * Stays -1 until the first onPageSelected, and until then setActive and onPageSelected skip
     * all per-page tracking.
     */
    private var currentPage = -1



    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.story_board_item, this)
    }

    override fun bind(d: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.originSection = d
        this.section = section

        // The adapter and listener are set before setItems so the carousel can create and report
        // pages for the new items.
        this.carouselView.setViewAdapter(this)
        this.carouselView.setOnPageChangeListener(this)
        this.carouselItems = buildCarouselItems(item)
        this.carouselView.setItems(carouselItems)

        val multiPageAlbum = item.items?.firstOrNull()
        // The hint flag is read only from the first child, and is disabled only when it is exactly
        // true.
        val shouldSkipArrowHint = multiPageAlbum?.customizer?.customizations?.storyboardArrowHintDisabled == true
        if (carouselItems.size > 1 && !shouldSkipArrowHint) {
            this.carouselView.showArrowHint()
        }

        this.carouselView.bindHeader(section, item)

        if (item.flintAd != null) {
            this.carouselView.markAsAd()
        }
        // Creates a verification session only when the ad carries vendor scripts.
        loadVerificationScripts()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starting a flip cancels the background pan animation.
        val flipEventsObservable = FlipManager.events()
                .filter { event -> event.type == FlipManager.FlipEventType.FLIP_STARTED }
                .subscribeOnMainThread()

        flipEventsObservable.doOnNext { panningBackgroundImageView.cancelAnimation() }
                .bindToView(this)
                .subscribe()

        // Feedback events refresh the carousel so that pages re-render, which picks up newly
        // hidden items through shouldHideItem in createPageView.
        FlipboardManager.instance.currentUser.itemFeedbackEvents.events()
                .bindToView(this)
                .subscribe { carouselView.refresh(true) }
    }

    override fun getItem(): FeedItem? = this.feedItem
    override fun getView(): StoryBoardView  = this
    internal fun setViewFlags(itemViewFlags: SectionPagerAdapter.ItemViewFlags) {
        this.storyBoardViewFlags = itemViewFlags
    }
    fun setStoryBoardListeners(storyBoardClickListener: View.OnClickListener, onPageChanged: () -> Unit) {
        this.onHorizontalPageChange = onPageChanged
        this.storyBoardClickListener = storyBoardClickListener
    }

    /**
     * One carousel page: the constructors make exactly one of item and ad non-null. position is
     * the page's offset within its item (baseIndex plus page number), not its index in the
     * carousel.
     */
    class StoryBoardCarouselItem {
        val item: FeedItem?
        val ad: Ad?
        var position: Int = -1; private set

        constructor(item: FeedItem, position: Int) {
            this.item = item
            this.ad = null
            this.position = position
        }

        constructor(ad: Ad, position: Int) {
            this.item = null
            this.ad = ad
            this.position = position
        }
    }

    override fun getItemViewType(item: StoryBoardCarouselItem, position: Int) = 0
    override fun isPagingLocked() = false

    /**
     * Picks a view in this order: placeholder for a hidden item, overlay view for a multi-page
     * item, overlay view for an image with overlay customizations, the standard item view, and the
     * ad view when the page has no item. For example, a child with multiPageSpan 3 gives three
     * overlay views with indexes 0, 1 and 2, and only index 0 sets the background image.
     */
    override fun createPageView(cItem: StoryBoardCarouselItem, position: Int, convertView: View?, parent: ViewGroup): View {
        val item = cItem.item
        val index = cItem.position
        val ad = cItem.ad


        if (item != null) {
            if (FlipboardManager.instance.currentUser.shouldHideItem(item, false)) {
                val flaggedItemViewHolder = FlaggedItemViewHolder(context, this, R.layout.item_flagged)
                (flaggedItemViewHolder.view.findViewById<View>(R.id.item_message) as FLTextIntf).setText(resources.getString(R.string.flipping_hidden_message))
                flaggedItemViewHolder.view.setOnClickListener(storyBoardClickListener)
                return flaggedItemViewHolder.view
            }

            return if (item.isMultiPage) {
                    if (index == 0) {
                        //load the background image for the first multi page item
                        panningBackgroundImageView.setImage(item.image)
                    }

                    val multiPageItemView = FeedItemOverlayView(context)
                    // The overlay starts below the header and fills the rest of the parent; a
                    // parent of 1000 px with a 120 px header gives bounds 120 and 880.
                    multiPageItemView.setLayoutBounds(carouselView.getHeaderHeight(), parent.measuredHeight - carouselView.getHeaderHeight())
                    multiPageItemView.setIndex(index)
                    multiPageItemView.bind(originSection, section, item)
                    multiPageItemView
            } else {
                if (item.isImage && item.overlayCustomizations.isNotEmpty()) {
                    val imageItemview = FeedItemOverlayView(context)
                    imageItemview.setLayoutBounds(carouselView.getHeaderHeight(), parent.measuredHeight - carouselView.getHeaderHeight())
                    imageItemview.setIndex(index)
                    imageItemview.bind(originSection, section, item)
                    return imageItemview
                }
                val inflater = LayoutInflater.from(context)
                val feedItemView = SectionPagerAdapter.createItemView(inflater, parent, section, null, item, false,
                        storyBoardViewFlags, true, false, storyBoardClickListener, hideOnly = false, sectionViewUsageTracker = sectionViewUsageTracker)
                feedItemView.bind(originSection, section, item)

                feedItemView.view.setOnClickListener(storyBoardClickListener)
                feedItemView.setActionClickListener(0) {
                    // Action 0 opens the author, using the author link title or else the topic
                    // link title.
                    val os = item.authorSectionLink ?: item.topicSectionLink
                    SocialHelper.viewAuthor(findActivity(), feedItemView.view, section, item, "layout",
                            os?.title)
                }

                feedItemView.canScroll(carouselView.getHeaderHeight())

                feedItemView.view
            }
        } else {
            // Ad pages have a null item, so the ad and its asset come from cItem.ad, sized to this
            // view's current width and height.
            val adItemView = View.inflate(context, R.layout.item_view_ad, null) as AdItemView
            val assetToDisplay = ad?.getBestAssetToDisplay(width, height, false)
            adItemView.bindAd(section, AdManager.AdHolder(ad, assetToDisplay))
            adItemView.bind(originSection, section, ad?.item)
            return adItemView
        }
    }

    //region method to handle page change events for story board.
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // fOffset is the fractional page position; getPageOffsetFraction is 0 inside the
        // multi-page range, where the background pans by the pixel delta. Outside that range it
        // slides with the pager. With firstItemPage 1, position 0 and offset 0.25, fOffset is
        // 0.25, the fraction is 0.75 and translationX is 0.75 times the width.
        val dX = positionOffsetPixels - lastPageIndex
        val fOffset = position + positionOffset
        val pagerOffset = getPageOffsetFraction(fOffset)

        panningBackgroundImageView.cancelAnimation()
        panningBackgroundImageView.translationX = pagerOffset * measuredWidth

        if (pagerOffset == 0f) {
            // Zero offset pixels means the pager has settled, so the automatic pan resumes.
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanAnimation()
            } else {
                panningBackgroundImageView.cancelAnimation()
                panningBackgroundImageView.pan(dX)
            }
        }

        lastPageIndex = positionOffsetPixels
    }

    /**
     * Distance past the multi-page range, capped at one page; with lastItemPage 3 and fOffset 3.4
     * the result is -0.4.
     */
    private fun getPageOffsetFraction(fOffset: Float) = when {
        fOffset < firstItemPage -> (firstItemPage - fOffset).coerceIn(0f, 1f) // Clip to between 0 - 1
        fOffset > lastItemPage -> (lastItemPage - fOffset).coerceIn(-1f, 0f) // Clip to between -1 - 0
        else -> 0f
    }

    override fun setActive(active: Boolean): Boolean {

        // Per-page work needs a known current page; the verification session below runs whether or
        // not one is known.
        if (currentPage >= 0) {
            val activeView = carouselView.getPageView(currentPage)
            if (active) {
                viewedAtMillis = SystemClock.elapsedRealtime() //For ad metrics
                trackPageShown(currentPage)
                if (activeView is FeedItemOverlayView) {
                    panningBackgroundImageView.startPanAnimation()
                }

                if (activeView is CarouselItem) {
                    activeView.setCarouselPageActive(true)
                }

                impressionCount.set(0)
                // Only seen events whose ad is the same instance as this item's flintAd are
                // counted.
                impressionSubscription = AdManager.seenAds.events()
                        .doOnNext { ad ->
                            if (ad === feedItem?.flintAd) {
                                impressionCount.incrementAndGet()
                            }
                        }.subscribe()
            } else {
                if (feedItem != null) {
                    if (feedItem?.metricValues?.viewed != null && viewedAtMillis > 0) {
                        val numImpressions = impressionCount.get()
                        val millisViewed = SystemClock.elapsedRealtime() - viewedAtMillis
                        // Reports the time since activation, the number of tracked items and the
                        // impression count, sending null instead of 0.
                        AdManager.logAdMetricWithValues(feedItem?.metricValues?.viewed, millisViewed, trackedItems.size,
                                if (numImpressions != 0) numImpressions else null, false)
                    }
                    viewedAtMillis = -1
                    if (activeView is FeedItemOverlayView) {
                        panningBackgroundImageView.cancelAnimation()
                    }

                    if (activeView is CarouselItem) {
                        activeView.setCarouselPageActive(false)
                    }

                    impressionSubscription?.dispose()
                    impressionSubscription = null
                    trackedItems.clear()
                }
            }
        }

        if (active) {
            verificationController?.start()
            verificationController?.recordImpression()
        } else {
            verificationController?.finish()
            // A finished session is replaced by a new one, so the next activation has one to start
            // (when scripts exist).
            loadVerificationScripts()
        }
        return active
    }

    // For ad metrics
    private fun trackPageShown(index: Int) {
        val pageIndex = carouselItems[index].position
        val carouselItem = carouselItems[index].item

        if (carouselItem != null && pageIndex == baseIndex) {
            val originSection = carouselItem.parentGroup
            if (originSection != null) {
                sectionViewUsageTracker?.updateDiscoModule(listOf(carouselItem), originSection, section, "story_board")
            }

            if (carouselItem.isAlbum) {
                carouselItem.items?.forEach {
                    recordItemView(it)
                }
            } else {
                recordItemView(carouselItem)
            }
        }
    }

    // For ad metrics
    private fun recordItemView(item: FeedItem) {
        item.metricValues?.display?.let {
            AdManager.logBasicAdMetric(it, null, false, false)
            if (!trackedItems.contains(item)) trackedItems.add(item)
        }
    }

    override fun setActionClickListener(i: Int, onClickListener: View.OnClickListener) {}

    override fun canScroll(y: Int): Boolean { return false }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * The first selection only records the index. Moving between pages of the same FeedItem
     * instance toggles overlay active states. Moving to a different item switches CarouselItem
     * pages, tracks the page, submits a swipe event and calls onHorizontalPageChange. The ad
     * impression check runs in both cases.
     */
    override fun onPageSelected(index: Int) {
        if (carouselView.getViewCount() > 0 && currentPage >= 0) {
            val currentView = carouselView.getPageView(currentPage)
            val selectedView = carouselView.getPageView(index)

            // Only track page if it doesn't belong to the same grouped item
            if (index == currentPage || carouselItems[currentPage].item === carouselItems[index].item) {
                if (index != currentPage) {
                    if (currentView is FeedItemOverlayView) {
                        currentView.setCarouselPageActive(false)
                    }
                    if (selectedView is FeedItemOverlayView) {
                        selectedView.setCarouselPageActive(true)
                    }
                }
            } else {
                if (selectedView is CarouselItem) {
                    selectedView.setCarouselPageActive(true)
                }
                if (currentView is CarouselItem) {
                    currentView.setCarouselPageActive(false)
                }

                trackPageShown(index)

                val usageEvent = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                val navFrom = feedItem?.findAdditionalUsage()?.get("franchise_source")
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                usageEvent.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                // page_num is the carousel index, which counts ad pages too.
                usageEvent.set(UsageEvent.CommonEventData.page_num, index)
                usageEvent.submit()

                onHorizontalPageChange()
            }
            logAdImpression(index)
        }
        currentPage = index
    }

    /**
     * Logs only ad pages that have an impression value and are not yet marked logged; this method
     * does not set that mark.
     */
    private fun logAdImpression(index: Int) {
        val ad = carouselItems[index].ad
        if (ad != null && ad.impressionValue != null && !ad.impressionLogged) {
            AdManager.logImpressionNow(ad.impressionValue, AdManager.AdEventType.IMPRESSION, ad.impression_tracking_urls, false,
                    ad, null)
        }
    }
    //endregion

    private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryBoardCarouselItem> {
        // Children are expanded into pages first, then companion ads are inserted. With children A
        // (span 2) and B, an ad at index 1 goes before B's page, giving A0, A1, ad, B, and an ad
        // at -3 is appended.
        val carouselItemList = ArrayList<StoryBoardCarouselItem>()

        if (storyboardItem.flintAd == null) {
            // Sanitize content
            storyboardItem.items = ((storyboardItem.items
                ?.filter { item -> !FlipboardManager.instance.currentUser.shouldHideItem(item, false) }
                ?: emptyList()).takeIf { it.isNotEmpty() }
                ?: listOf(storyboardItem.items?.firstOrNull() ?: FeedItem("status"))).toMutableList()
        }

        storyboardItem.items?.forEach { item ->
            item.parentGroup = feedItem
            if (item.multiPageSpan > 0) {
                for (i in baseIndex until baseIndex + item.multiPageSpan) {
                    if (i == baseIndex) firstItemPage = carouselItemList.size
                    lastItemPage = carouselItemList.size
                    carouselItemList.add(StoryBoardCarouselItem(item, i))
                }
            } else {
                carouselItemList.add(StoryBoardCarouselItem(item, baseIndex))
            }
        }

        storyboardItem.flintAd?.companion_ads?.forEach { companionAd ->
            if ((companionAd.index >= 0 || companionAd.index == -3) && companionAd.companion_ad != null) {
                val insertIndex = if (companionAd.index >= 0) {
                    countPagesBeforeItem(companionAd.index, carouselItemList)
                } else {
                    carouselItemList.size
                }
                carouselItemList.add(insertIndex, StoryBoardCarouselItem(companionAd.companion_ad, baseIndex))
            }
        }

        return carouselItemList
    }

    private fun countPagesBeforeItem(index: Int, carouselItemList: List<StoryBoardCarouselItem>) : Int {
        // Throws when index is past the end of the child list. When no page holds that item, the
        // count is every page, so the ad ends up last.
        val item = feedItem?.items?.get(index)
        return carouselItemList.takeWhile { it.item != item }.size
    }

    // Native ads verification scripts
    fun loadVerificationScripts() {
        val scripts = feedItem?.flintAd?.vendor_verification_scripts
        if (scripts != null) {
            verificationController = NativeAdSession.create(this, context, scripts)
        }
    }
}
