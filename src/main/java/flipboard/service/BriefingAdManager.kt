/*
 * Fetches, prepares and hands off one ad at a time for a briefing or feed list, and tracks which
 * ads sit at which item positions. requestAd checks the fetch gates, ad limit and pacing, then
 * builds an ad observable, either from a synthesized "dfp_redirect" ad or from an AdService fetch,
 * processed by DfpAdHelper. subscribeToAds turns each emitted holder into a ready view, preloading
 * MRAID views and laying out floating persistent video views. It then stores the holder as pending
 * and calls tryToPlaceAd; the host confirms with onAdShown, which bumps placedCount and clears the
 * pending holder. The placed-ad TreeMap belongs to the caller and is reached only through
 * getPlacedAds; discardUnseenAds and getAdIndicesToRemove prune it in place. readyToFetch,
 * adSubscription and pendingAdHolder together stop a new request from starting while the previous
 * ad is still being prepared or placed.
 */
package flipboard.service

import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import app.ads.AdPlacementConfig
import app.ads.AdSessionTracker
import app.ads2.CrashReporter
import app.ads2.DfpAdHelper
import app.ads2.FlipLog
import app.ads2.ShareUtils
import app.android.util.BottomSheetUtil
import app.android.util.getStringOrNull
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.android.util.subscribeOnMainThread
import events.EditionChangedEvent
import ads.AdVideoSupport
import app.res3.R
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import flipboard.gui.FeedAdView
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.FloatingViewHolder
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.board.releaseAdViews
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.model.Ad
import flipboard.model.FeedItem
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * adLimit of -1 means no limit. getPlacedAds must return the caller's live sorted map keyed by
 * item position, because entries are removed from it here. tryToPlaceAd receives each prepared
 * holder, and the caller is expected to answer with onAdShown once it is placed.
 */
class BriefingAdManager(
    private val activity: FlipboardActivity,
    val fromBriefing: Boolean,
    private val adLimit: Int = -1,
    private val adQueryConfig: AdPlacementConfig,
    private val getPlacedAds: () -> TreeMap<Int, AdManager.AdHolder>,
    private val tryToPlaceAd: (AdManager.AdHolder) -> Unit
) {
    /**
     * Counts ads confirmed through onAdShown and is reset only by clearWebViewAds. The next ad is
     * always requested as position placedCount + 1, and getAdPacing also reads this count.
     */
    private var placedCount = 0
    /**
     * Non-null while an ad pipeline is live, which makes requestAd return early. doFinally nulls
     * it again after completion, error or dispose.
     */
    private var adSubscription: Disposable? = null
    /**
     * Holds a prepared ad between tryToPlaceAd and onAdShown. requestAd retries placing it instead
     * of fetching, and discardUnseenAds logs it as unplaced.
     */
    private var pendingAdHolder: AdManager.AdHolder? = null

    /**
     * Five lazily created flags per Ad, keyed by the Ad's equals/hashCode. clearWebViewAds empties
     * the map.
     */
    private val adFlagsByAd: HashMap<Ad, BooleanArray> = HashMap()
    /**
     * Set false while a persistent video or brand-safety replacement is in flight. It turns true
     * again through allowFetch, clearWebViewAds, or a non-video ad passing through subscribeToAds.
     */
    private var readyToFetch = true

    /**
     * Frequency cap for persistent video ads, recomputed on every read. For example, with a 300 s
     * cap and an ad last seen 200 s ago, 200000 > 300000 is false, so it is not due. With no
     * stored timestamp the elapsed time is the whole epoch time, so the ad is due.
     */
    private val isPersistentVideoDue: Boolean
        get() {
            // The override is stored as a string of seconds. A missing value becomes "-1", which
            // selects the server setting instead.
            val overrideSeconds = (GlobalPrefs.getGlobalSharedPrefs().getStringOrNull("pref_key_persistent_video_ad_frequency_cap_override") ?: "-1").toInt()
            val currentEpochMs = System.currentTimeMillis()
            val delayMs = (if (overrideSeconds == -1)
                AppSettings.get().showPersistentVideoTimeoutSeconds.toLong()
            else
                overrideSeconds.toLong()) * DateUtils.SECOND_IN_MILLIS
            val lastSeenEpochMs = GlobalPrefs.getGlobalSharedPrefs().getLong("last_persistent_video_ad_seen", 0)
            // Strictly greater, so at exactly the cap interval the ad is still not due.
            val isDue = currentEpochMs - lastSeenEpochMs > delayMs
            return isDue
        }

    /**
     * For example, adLimit 3 with placedCount 3 counts as reached. With adLimit -1 this is never
     * true.
     */
    private val isAdLimitReached: Boolean
        get() = adLimit != -1 && placedCount >= adLimit

    /**
     * lastEntry is the highest position, since the map is sorted. An empty map gives -1.
     */
    fun getLastPlacedAdIndex(): Int = getPlacedAds.invoke().lastEntry()?.key ?: -1

    /**
     * TreeMap.subMap returns a live view, so changes made to the result write through to the
     * caller's placed-ad map.
     */
    fun getPlacedAdsRange(
        startIndex: Int,
        startInclusive: Boolean,
        endIndex: Int,
        endInclusive: Boolean
    ): MutableMap<Int, AdManager.AdHolder> =
        getPlacedAds.invoke().subMap(startIndex, startInclusive, endIndex, endInclusive)

    /**
     * getOrPut returns the same array for equal ads, so callers flip flags in place. All five
     * start false.
     */
    fun getAdFlags(ad: Ad): BooleanArray = adFlagsByAd.getOrPut(ad) { BooleanArray(5) }

    /**
     * Also registered as the floating-view-removed callback in the DFP persistent video branch of
     * subscribeToAds.
     */
    fun allowFetch() {
        readyToFetch = true
    }

    /**
     * Runs two flatMap stages. The first may delay a standard MRAID ad until its FeedAdView
     * reports loaded. The second, on the main thread, picks VAST persistent video, DFP persistent
     * video or plain pass-through. Pacing is read once, from placedCount at subscribe time. index
     * only chooses the background colour outside briefings.
     */
    private fun subscribeToAds(
        adObservable: Observable<AdManager.AdHolder>,
        section: Section,
        index: Int = 0,
        noVideo: Boolean = false,
        floatingViewCoordinator: FloatingViewCoordinator
    ) {
        val adPacing = getAdPacing(section.remoteId)
        adSubscription?.dispose() // dispose the previous subscription
        adSubscription = adObservable
            .flatMap { adHolder: AdManager.AdHolder ->
                val ad = adHolder.ad
                // Only valid standard ads whose item is MRAID get a preloaded view; every other ad
                // goes straight through.
                if (ad.ad_type == "standard" && ad.item?.isMraidAd == true && ad.isValid) {
                    // Emits only after onMraidViewLoaded fires. If it never does, the timeout
                    // errors the stream, the ad is logged as UNPLACED and reported, and the error
                    // ends this pipeline, so doFinally frees adSubscription.
                    Observable.create<AdManager.AdHolder> { emitter ->
                        // preload FeedAdView for mraid ads
                        val feedAdView = FeedAdView(activity,
                            if (fromBriefing) null else BottomSheetUtil.getBackgroundColor(index, activity))
                        // The callback is set before setAd, so a load reported while setAd runs
                        // still reaches the emitter.
                        feedAdView.onMraidViewLoaded = {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        }
                        feedAdView.setAd(ad.item)
                        // Stored on the holder so placement reuses the preloaded view instead of
                        // building a new one.
                        adHolder.view = feedAdView
                    }.subscribeOnMainThread().timeout(AppSettings.get().briefingMraidAdsTimeoutSeconds, TimeUnit.SECONDS)
                        .doOnError { e ->
                            logAdImpression(ad, ad.impression_tracking_urls, AdManager.AdEventType.UNPLACED)
                            CrashReporter.report(e)
                        }
                } else {
                    Observable.just(adHolder)
                }
            }.observeOnMainThread()
            .flatMap { adHolder: AdManager.AdHolder ->
                val item = adHolder.ad.item
                val nativeAd = item?.dfpUnifiedNativeAd
                val refersTo = item?.refersTo
                // A VAST ad becomes a floating PersistentVideoAdView only when video ads are
                // enabled and the request allowed video. Fetching stays blocked until allowFetch
                // or clearWebViewAds, because this branch registers no removal callback.
                if (adHolder.ad.isVast && isPersistentVideoEligible && !noVideo) {
                    // Ad type is vast, and user can see persistent video ads, and no_video is false
                    readyToFetch = false
                    Observable.create<AdManager.AdHolder> { emitter ->
                        val persistentVideoAdView =
                            PersistentVideoAdView(activity, R.layout.briefing_video_ad)
                        val ad = adHolder.ad
                        persistentVideoAdView.bindAd(this, section, ad, true)   // <-------- bind the ad
                        adHolder.adViewWrapper = persistentVideoAdView

                        // Emit the ad holder once the view has been laid out
                        if (ViewCompat.isLaidOut(persistentVideoAdView) && !persistentVideoAdView.isLayoutRequested) {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        } else {
                            persistentVideoAdView.addOnLayoutChangeListener(object :
                                View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    v.removeOnLayoutChangeListener(this)
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                }
                            })
                        }
                        // Added after the listener is registered, so a layout triggered by joining
                        // the coordinator is still caught.
                        floatingViewCoordinator.addFloatingView(persistentVideoAdView, adHolder.ad.position)
                    }
                } else if (adHolder.ad.isDfpPersistentVideo && refersTo != null && isBriefingDfpPersistentVideoEnabled && !noVideo) {
                    readyToFetch = false
                    Observable.create<AdManager.AdHolder> { emitter ->
                        val gutterSize = activity.resources.getDimensionPixelSize(R.dimen.left_edge_margin)
                        val constructedNativeAdView: FloatingViewHolder<ConstructedNativeAdView>
                        val nativeAdItemView =
                            ConstructedNativeAdView.create(activity,
                                R.layout.feed_item_ad,
                                true,
                                backgroundColor = if (fromBriefing) null else BottomSheetUtil.getBackgroundColor(
                                    index,
                                    activity))
                        val adView: NativeAdView = nativeAdItemView.createNativeAdView()
                        if (!fromBriefing) {
                            adView.setPadding(
                                adView.paddingLeft,
                                gutterSize,
                                adView.paddingRight,
                                gutterSize)
                        }
                        adView.setNativeAd(nativeAd)
                        nativeAdItemView.bindAd(item, section)
                        nativeAdItemView.setOnClickListener {
                            AdManager.logAdClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, true)
                        }
                        // The impression is logged once, when the session begins. Marking the
                        // video seen restarts the isPersistentVideoDue cap, and logAdImpression
                        // also skips the referred ad if it is already logged.
                        nativeAdItemView.onSessionBegun = {
                            if (!adHolder.ad.impressionLogged) {
                                markPersistentVideoSeen()
                                val ad = refersTo.flintAd
                                if (ad != null) {
                                    logAdImpression(ad, ad.impression_tracking_urls, AdManager.AdEventType.IMPRESSION, null, null)
                                }
                            }
                        }
                        constructedNativeAdView =
                            nativeAdItemView.floatingViewHolder() // assign after we set the listeners
                        adHolder.adViewWrapper = constructedNativeAdView
                        val view = constructedNativeAdView.getView()
                        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                            emitter.onNext(adHolder)
                            emitter.onComplete()
                        } else {
                            view.addOnLayoutChangeListener(object :
                                View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    v.removeOnLayoutChangeListener(this)
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                }
                            })
                        }
                        floatingViewCoordinator.addFloatingView(constructedNativeAdView, adHolder.ad.position)
                        // Reopens fetching when the floating view is removed, which clears the
                        // readyToFetch = false set above.
                        floatingViewCoordinator.setOnFloatingViewRemoved {
                            allowFetch()
                        }
                    }
                } else {
                    // We do not have a Vast ad and we cannot show persistent video ads
                    readyToFetch = true
                    // Reaching this branch also reopens fetching after an earlier video ad had
                    // blocked it.
                    Observable.just(adHolder)
                }
            }.doOnNext { adHolder ->
                adHolder.ad.min_items_before_shown = adPacing
                adHolder.ad.min_pages_before_shown = adPacing
                pendingAdHolder = adHolder
                tryToPlaceAd.invoke(adHolder)
            }
            .doFinally { adSubscription = null }
            .subscribeWith(EditionChangedEvent())
    }

    /**
     * Removes the floating view and releases the holder's views. It then reruns the pipeline with
     * either the backup ad or the same ad turned into "no-ad", using zero minimum items and pages
     * and no neighbouring URLs. Fetching is blocked while the replacement runs.
     */
    fun replaceBrandUnsafeAd(
        adHolder: AdManager.AdHolder,
        section: Section,
        floatingViewCoordinator: FloatingViewCoordinator
    ) {
        var method = ""
        floatingViewCoordinator.removeFloatingView(adHolder.ad.position) // Remove ad from the FloatingViewCoordinator
        adHolder.releaseAdViews()
        adHolder.flintBackupAd?.let { backup ->
            readyToFetch = false
            AdManager.log.debug("> Replacing it with the Flint backup Ad")
            method = "brand_safety_flint_ad"
            backup.impressionReason = method
            val adObservable = DfpAdHelper.processAds(
                ads = listOf(backup),
                minItemsBeforeShown = 0,
                minPagesBeforeShown = 0,
                isBriefingAd = fromBriefing,
                isPersistentVideoDue = isPersistentVideoDue,
                allowPersistentVideo = true,
                adQueryConfig = adQueryConfig,
                neighboringUrls = listOf(),
                section = section,
                placedCount = placedCount + 1)
            // index falls back to 0, so outside briefings the background colour is the one for
            // position 0, and video is allowed.
            subscribeToAds(adObservable, section, floatingViewCoordinator = floatingViewCoordinator)
        } ?: run {
            // Drop ad
            readyToFetch = false
            AdManager.log.debug("> Replacing it with a no-ad")
            method = "brand_safety_dropped"
            // The Ad object is changed in place, so every holder or map entry sharing it now sees
            // a "no-ad" with no item.
            adHolder.ad.apply {
                impressionReason = method
                ad_type = "no-ad"
                item = null
            }
            val adObservable = DfpAdHelper.processAds(
                listOf(adHolder.ad),
                0,
                0,
                fromBriefing,
                isPersistentVideoDue,
                true,
                adQueryConfig,
                listOf(),
                section,
                placedCount = placedCount + 1)
            subscribeToAds(adObservable, section, floatingViewCoordinator = floatingViewCoordinator)
        }
        // Logged after either branch. In the drop branch item was just set to null, so
        // content_type becomes "". In the backup branch the original ad keeps its item type.
        Bundle().apply {
            putString("content", adHolder.ad.sub_type)
            putString("content_type", adHolder.ad.item?.type ?: "")
            putString("method", method)
            FlipboardManager.instance.firebaseAnalytics.logEvent("brand_safety_ad_dropped", this)
        }
    }

    /**
     * Each flag reads the current ServiceConfig or video support on every access; nothing is
     * cached here.
     */
    companion object {
        val isBriefingDfpPersistentVideoEnabled: Boolean
            get() = ServiceConfig.get().enableBriefingDfpPersistentVideoAds

        val enableShadowAdForPlayer: Boolean
            get() = ServiceConfig.get().enableShadowAdForPlayer

        val enableShadowAdForCarousel: Boolean
            get() = ServiceConfig.get().enableShadowAdForCarousel

        val isPersistentVideoEligible: Boolean
            get() = AdVideoSupport.isVideoAdEnabled()

        /**
         * Delegates to autoplayEnabled only; isPersistentVideoEligible uses a different check.
         */
        @JvmStatic
        fun isVideoAdEnabled(): Boolean = autoplayEnabled()

        /** Whether videos may start playing by themselves: always on wifi, on mobile data when the user's autoplay setting allows it. */
        @JvmStatic
        fun autoplayEnabled(): Boolean {
            val network = FlipboardManager.instance.networkManager
            // For example, on mobile data with no autoplay setting, null falls back to "enabled",
            // giving true. Any other stored value off wifi gives false.
            return network.isWifi || (network.videoAutoplay ?: "enabled") == "enabled"
        }

        /** Records that a persistent video ad was shown, for its frequency cap. */
        fun recordImpression() = markPersistentVideoSeen()

        /**
         * Stores the current epoch milliseconds, which isPersistentVideoDue compares against.
         * apply writes to disk in the background, but the in-memory value updates immediately.
         */
        fun markPersistentVideoSeen() {
            GlobalPrefs.getGlobalSharedPrefs().edit().putLong("last_persistent_video_ad_seen", System.currentTimeMillis()).apply()
        }

        /**
         * After removal getLong falls back to 0, so the next persistent video ad is due.
         */
        fun clearPersistentVideoSeen()  = GlobalPrefs.getGlobalSharedPrefs().edit().remove("last_persistent_video_ad_seen").apply()
    }

    /**
     * Returns positions of placed WebView-backed ads strictly before the first visible item. For
     * example, with ads at 3, 8 and 15 and first visible 10, it checks 3 and 8. With first visible
     * 20 the bound is clamped to 15, so the ad at 15 is excluded.
     */
    fun getWebViewAdKeysBefore(currentFirstVisibleItemIndex: Int): Set<Int> {
        val lastPlacedAdIndex = getLastPlacedAdIndex()
        if (lastPlacedAdIndex < 0) {
            return emptySet()
        }
        val webViewAds = getPlacedAds.invoke()
            .headMap(currentFirstVisibleItemIndex.coerceAtMost(lastPlacedAdIndex), false)
            .filter { (_, adHolder) -> adHolder.ad.item?.isAdWithWebView() == true }
        if (webViewAds.isEmpty()) {
            return emptySet()
        }
        return webViewAds.keys
    }

    /**
     * Confirms placement of the pending ad. It must be called once per placed ad, or pacing, the
     * ad limit and the next position all stay behind.
     */
    fun onAdShown() {
        placedCount++
        pendingAdHolder = null
    }

    fun onAdPlaced() = onAdShown()

    /** Positions of the earliest ads placed before [adPosition] that go past the ad limit; they are forgotten here. */
    fun getAdIndicesToRemove(adPosition: Int): Set<Int> {
        // For example, with adLimit 3, earlier ads at 2, 5, 9 and 12, and adPosition 14: excess =
        // 4 + 1 - 3 = 2, so 2 and 5 are removed from the caller's map. The new ad counts as one,
        // and placedCount is left unchanged.
        if (adLimit == -1) return emptySet()
        val placedAds = getPlacedAds.invoke()
        val earlier = placedAds.headMap(adPosition, false).keys.toList()
        val excess = earlier.size + 1 - adLimit
        if (excess <= 0) return emptySet()
        val toRemove = earlier.take(excess).toSet()
        toRemove.forEach { placedAds.remove(it) }
        return toRemove
    }

    /**
     * Resets placedCount, the per-ad flags and readyToFetch for every ad. Only WebView-backed ads
     * have their views released, and all entries stay in the placed map.
     */
    fun clearWebViewAds() {
        placedCount = 0
        getPlacedAds.invoke()
            .values
            .filter { holder -> holder.ad.item?.isAdWithWebView() == true }
            .forEach { it.releaseAdViews() }
        adFlagsByAd.clear()
        readyToFetch = true
    }

    fun logAdImpression(
        ad: Ad,
        impressionTrackingUrls: MutableList<String>?,
        event: AdManager.AdEventType,
        tracker: AdSessionTracker? = null,
        view: View? = null
    ) {
        // Each Ad is logged at most once, whatever the event type.
        if (ad.impressionLogged) return
        AdManager.logImpressionNow(ad.impressionValue, event, impressionTrackingUrls, fromBriefing, ad, view)
        // The tracker, possibly null, is wrapped in DisposeOnInvoke and run on the main thread or
        // posted there.
        FlipboardManager.instance.runOnMainOrPost(DisposeOnInvoke(tracker))
    }

    /**
     * Gates a new request, then starts one pipeline. The gates, in order, are: the foldable-device
     * flag, fetch readiness, a live subscription, an ad still below the top visible item, the ad
     * limit, a pending ad, pacing outside briefings, and brand-safety keys.
     */
    fun requestAd(
        section: Section,
        adQueryFeedId: String,
        startIndex: Int,
        endIndex: Int,
        firstVisibleIndex: Int,
        itemsSinceLastAd: Int,
        noVideo: Boolean,
        floatingViewCoordinator: FloatingViewCoordinator,
        getNeighboringUrls: (() -> List<String>)?,
        getBrandSafetyTargetingKeys: (() -> BrandSafetyTargetingKeys?)?
    ) {
        if (FlipboardManager.instance.isSamsungFoldable) return
        val lastPlacedAdIndex = getLastPlacedAdIndex()
        // avoid requesting ads while placing the previous
        if (!readyToFetch || adSubscription != null || lastPlacedAdIndex > firstVisibleIndex || isAdLimitReached) {
            return
        }
        // A prepared but unconfirmed ad is offered again instead of fetching another.
        pendingAdHolder?.let {
            tryToPlaceAd.invoke(it)
            return
        } ?: run {
            val logger = AdManager.log

            // Ad pacing
            val adPacing = getAdPacing(section.remoteId)
            val adPrepItems = AdHelper.getAdPrepNgl()
            if (!fromBriefing) {
                // Items still to show before the next ad. For example, pacing 6 with prep 2 gives
                // 4; prep -1 gives 0; prep 10 gives -4, coerced to 0.
                val itemsToShowBeforeNextAd = if (adPrepItems == -1) 0 else (adPacing - adPrepItems).coerceIn(0, adPacing)
                if (logger.isEnabled) {
                    Log.d(if (logger === FlipLog.DEFAULT) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "Ad prep = $adPrepItems, Ad pacing = $adPacing, items shown since last ad = $itemsSinceLastAd")
                }
                if (itemsSinceLastAd < itemsToShowBeforeNextAd) {
                    return
                }
            }
            var brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
            if (AdHelper.isBrandSafetyEnabled(fromBriefing)) {
                // With brand safety on, a missing supplier or a null result aborts this request,
                // and the next call tries again.
                brandSafetyTargetingKeys = getBrandSafetyTargetingKeys?.invoke() ?: return
                if (logger.isEnabled) {
                    Log.d(if (logger === FlipLog.DEFAULT) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "Brand Safety tags ${brandSafetyTargetingKeys.tags}, " +
                            "Keywords: ${brandSafetyTargetingKeys.keywords}, " +
                            "Adjacent topics: ${brandSafetyTargetingKeys.adjacentTopics}, " +
                            "Content Urls: ${brandSafetyTargetingKeys.contentUrls}")
                }
            }
            val neighboringUrls: List<String> = getNeighboringUrls?.invoke() ?: emptyList()
            logger.debug("[Neighboring URLs] " + neighboringUrls.joinToString())
            if (GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                CustomToast.postStatus(activity, if (fromBriefing) {
                    "Fetching next ad"
                } else {
                    "Fetching next ad after $itemsSinceLastAd items since last ad, Ad Prep=$adPrepItems Ad Pacing=$adPacing"
                })
            }
            // Start time for the per-ad loading time recorded after the fetch.
            val start = System.currentTimeMillis()
            var adObservable: Observable<AdManager.AdHolder>

            // Debug preference that skips the AdService fetch and sends a synthesized redirect ad
            // straight to processing. startIndex and endIndex fill the minimum items and pages
            // parameters by position.
            if (GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_dfp_direct_request", false)) {
                if (logger.isEnabled) {
                    Log.d(if (logger === FlipLog.DEFAULT) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "Requesting an Ad from DFP")
                }
                val adObject = Ad().apply {
                    ad_type = "native"
                    sub_type = "dfp_redirect"
                    item = FeedItem().apply { type = "dfp-redirect" }
                    min_items_before_shown = adPacing
                    min_pages_before_shown = adPacing
                }
                adObservable = DfpAdHelper.processAds(
                    listOf(adObject),
                    startIndex,
                    endIndex,
                    fromBriefing,
                    isPersistentVideoDue,
                    true,
                    adQueryConfig,
                    neighboringUrls,
                    section,
                    placedCount = placedCount + 1,
                    brandSafetyTargetingKeys = brandSafetyTargetingKeys)
            } else {
                if (logger.isEnabled) {
                    Log.d(if (logger === FlipLog.DEFAULT) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "Requesting an Ad from Flint")
                }
                // Every paging and impression field is null, pageIndex is 0, and whether video may
                // be placed follows the frequency cap.
                adObservable = AdService.fetchAds(
                    adQueryFeedId,
                    partnerId = null,
                    topicIds = null,
                    pageIndex = 0,
                    impressionValue = null,
                    impressionEvent = null,
                    impressionTimestamp = null,
                    pagesSinceLastAd = null,
                    subscriptionStatus = null,
                    rootTopic = null,
                    refresh = null,
                    fromBriefing = fromBriefing,
                    isNgl = false,
                    customParams = AdHelper.buildAdTargetingParams(
                        isScrolling = false,
                        fromBriefing = fromBriefing,
                        adPosition = placedCount + 1,
                        canPlaceVideoAd = isPersistentVideoDue,
                        adUnit = section.meta.adHints?.let(DfpAdHelper::findDfpAdUnit),
                        brandSafetyTargetingKeys = brandSafetyTargetingKeys),
                    canPlaceVideo = isPersistentVideoDue)
                    .subscribeOnIo()
                    // 1. Validate result
                    .doOnNext { flintResult ->
                        if (flintResult.ads.isNullOrEmpty()) {
                            // An empty or null list errors the stream, which ends the pipeline;
                            // doFinally then frees adSubscription for the next request.
                            throw RuntimeException("No ads in result object")
                        }
                    }
                    // 2. Retrieve individual ads
                    .map { flintResult -> flintResult.ads }
                    .flatMap { adList: List<Ad> ->
                        // 3. Save fetching time measurement
                        adList.forEach { ad -> ad.setLoadingTime(System.currentTimeMillis() - start) }
                        // Chooses the ordering from the first non-redirect ad. If there is none,
                        // or its flcpm is null, the ads are processed in normal order. The flcpm
                        // path receives no neighbouring URLs.
                        val flintAd = adList.firstOrNull { it.sub_type != "dfp_redirect" }
                        // 4. Process ads
                        if (flintAd?.flcpm != null) {
                            // 4a. Process adds in sequence taking into account the flcpm
                            DfpAdHelper.processAdsByFlcpm(
                                adList,
                                startIndex,
                                endIndex,
                                fromBriefing,
                                isPersistentVideoDue,
                                true,
                                adQueryConfig,
                                emptyList(),
                                section,
                                placedCount = placedCount + 1,
                                brandSafetyTargetingKeys = brandSafetyTargetingKeys)
                        } else {
                            // 4b. Process adds in normal sequence
                            DfpAdHelper.processAds(
                                ads = adList,
                                minItemsBeforeShown = startIndex,
                                minPagesBeforeShown = endIndex,
                                isBriefingAd = fromBriefing,
                                isPersistentVideoDue = isPersistentVideoDue,
                                allowPersistentVideo = true,
                                adQueryConfig = adQueryConfig,
                                neighboringUrls = neighboringUrls,
                                section = section,
                                placedCount = placedCount + 1,
                                brandSafetyTargetingKeys = brandSafetyTargetingKeys)
                        }
                    }
            }
            // endIndex is passed as the index, which only affects the background colour outside
            // briefings.
            subscribeToAds(adObservable, section, endIndex, noVideo, floatingViewCoordinator)
        }
    }

    fun destroy() {
        // clearWebViewAds runs first. Disposing afterwards triggers doFinally, which nulls
        // adSubscription.
        clearWebViewAds()
        adSubscription?.dispose()
    }

    /**
     * Drops every placed ad after lastItemShownPosition, exclusive, and the pending ad, logging
     * each as UNPLACED unless already logged. It returns the removed positions in ascending order.
     * The pending ad's views are not released, its position is not returned, and placedCount is
     * unchanged.
     */
    fun discardUnseenAds(lastItemShownPosition: Int): Set<Int> {
        ShareUtils.trace("AdManager:discardUnseenAds")

        val adPositionsToRemove = linkedSetOf<Int>()
        val adHoldersToRemove = mutableListOf<AdManager.AdHolder>()
        pendingAdHolder?.let {
            adHoldersToRemove.add(it)
        }
        pendingAdHolder = null
        val tailMap = getPlacedAds.invoke().tailMap(lastItemShownPosition, false)
        val entries = tailMap.entries
        entries.forEach { entry ->
            val position = entry.key
            adPositionsToRemove.add(position)
            val adHolder = entry.value
            adHoldersToRemove.add(adHolder)
            adHolder.releaseAdViews()
        }
        // tailMap is a live view, so clearing it removes those entries from the caller's map.
        tailMap.clear()
        adHoldersToRemove.forEach { adHolder: AdManager.AdHolder ->
            logAdImpression(
                adHolder.ad, adHolder.ad.impression_tracking_urls, AdManager.AdEventType.UNPLACED)
        }
        return adPositionsToRemove
    }

    /**
     * Depends on placedCount, so the pacing can change as more ads are confirmed.
     */
    fun getAdPacing(sectionId: String): Int = AdManager.computeAdPacing(sectionId, placedCount, true, false)
}
