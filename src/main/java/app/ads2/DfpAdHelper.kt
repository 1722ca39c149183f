/*
 * Loads Google Ad Manager (DFP) ads and returns each one as an RxJava Observable of AdHolder.
 * processAds and processAdsByFlcpm write placement limits onto the ads, read the screen size in dp
 * and pass everything to getNetworkAdObservable or getSingleAdObservable2. Those build one chain
 * per ad with buildAdObservable: the advertising-id lookup runs on an IO thread, then
 * prepareAdRequest runs on the main thread to build targeting and choose a loader.
 * loadUnifiedDfpAd registers native, custom-format and banner handlers on one AdLoader, and
 * loadDfpMraidAd loads a banner-only view; each handler fills the AdHolder and pushes it into a
 * per-request serialized PublishSubject, which the caller sees behind a configured timeout. When a
 * load fails, the code tries the next ad or a Flint ad, and as a last resort emits a holder marked
 * "no-ad".
 */
package app.ads2

import app.ads.AdPlacementConfig
import app.android.util.BottomSheetUtil
import app.android.util.isNotNullOrEmpty
import app.android.util.observeOnComputation
import app.android.util.observeOnIo
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.di.ConsentManager
import app.hash.ExperimentsStore as ExperimentHashes
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.item.AdTileView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.AdManager.AdHolder
import flipboard.service.AdOverrideSettings
import flipboard.service.AdService
import flipboard.service.AppSettings
import flipboard.service.BriefingAdManager
import ads.AdVideoSupport
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.ServiceConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import app.util.Optional as AdIdHolder
import rx.ObserverAdapter as IgnoringObserver

/**
 * The object has no fields. Each request gets its own subject and AdHolder, but the Ad and
 * FeedItem objects passed in are changed in place (position, ad_type, unit id, item, loadingTime).
 */
internal object DfpAdHelper {

    /**
     * Loads a banner-only ad into a new AdManagerAdView and emits the filled holder once, then
     * completes. The result is a PublishSubject, which drops events sent before anyone subscribes,
     * so the caller should subscribe right after this returns. If no terminal event arrives within
     * dfpMraidAdsTimeoutSeconds, the timeout ends the chain with a TimeoutException.
     * targetingKeyValues and neighboringUrls go into the request through buildAdManagerAdRequest.
     */
    @JvmStatic
    fun loadDfpMraidAd(adHolder: AdHolder, section: Section?, fromBriefing: Boolean, neighboringUrls: List<String>,
                       supportedAdSizes: List<DfpAdSize>? = null,
                       targetingKeyValues: Map<String, Any>? = null): Observable<AdHolder> {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("NativeAdHelper:handleDfpMraidAd")
        AdManager.log.d { "[ Loading DFP banner ad... ]" }

        // A configured override replaces the unit id for the whole request. Unlike
        // loadUnifiedDfpAd, this path uses the value as is and does not split it on commas.
        val adUnitOverride = AdOverrideSettings.gamUnitIdOverride
        if (adUnitOverride != null) {
            adHolder.ad.item.dfp_unit_id = adUnitOverride
        }

        AdManager.log.d { "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString { dfpSize ->
            dfpSize.formatAsAdSize()
        }}" }

        // toSerialized lets the SDK callbacks call onNext, onError and onComplete from any thread
        // without interleaving. Each request owns its own subject, and the later handlers close
        // over it.
        val adObservable = PublishSubject.create<AdHolder>().toSerialized()
        // The view is built only when at least one size survived getDfpBannerSizes. Otherwise no
        // request is sent and the else branch reports an IllegalStateException.
        if (supportedAdSizes.isNotNullOrEmpty()) {
            val adManagerAdView = AdManagerAdView(FlipboardManager.instance.applicationContext)
            adManagerAdView.adUnitId = adHolder.ad.item.dfp_unit_id
            if (supportedAdSizes != null) {
                // Each DfpAdSize becomes an AdSize with the same width and height, in list order.
                adManagerAdView.setAdSizes(*supportedAdSizes.map {
                    AdSize(it.width, it.height)
                }.toTypedArray())
            }
            // startTime is taken before loadAd, so both the failure and success paths add the full
            // SDK round trip to loadingTime.
            val startTime = System.currentTimeMillis()
            adManagerAdView.adListener = object: AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val code = adError.code
                    AdManager.log.d { "DFP banner ad failed to load ($code)" }
                    // loadingTime grows with +=, so earlier time spent on the same Ad is kept; for
                    // example, prepareAdRequest adds the Amazon TAM wait before the DFP call.
                    adHolder.ad.loadingTime += (System.currentTimeMillis() - startTime)
                    if (adObservable.hasObservers()) {
                        adObservable.onError(IOException("DFP Ad failed to load, error code $code"))
                    }
                }

                override fun onAdLoaded() {
                    AdManager.log.d { "DFP banner ad loaded, ad size: ${adManagerAdView.adSize}" }
                    adHolder.ad.loadingTime += (System.currentTimeMillis() - startTime)
                    // An empty string is stored when the response names no mediation adapter, so
                    // this field is not null after a load.
                    adHolder.ad.mediationAdapterClassName = adManagerAdView.responseInfo?.mediationAdapterClassName ?: ""
                    // Records the size the server actually filled. The arguments go height first,
                    // the same order getDfpBannerSizes uses, so a 300x250 fill becomes
                    // DfpAdSize(250, 300).
                    adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(adManagerAdView.adSize.height, adManagerAdView.adSize.width))

                    // Whatever type the ad arrived with, it is relabelled as a standard
                    // "mraid-adx" ad, because from here it is shown through the AdTileView built
                    // below.
                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.apply { type = "mraid-adx" }
                    // The tile view wraps the loaded AdManagerAdView and is stored on the holder.
                    // It is created from the application context and bound to the section and the
                    // ad's item.
                    adHolder.view = AdTileView(FlipboardManager.instance.applicationContext).apply {
                        setFromBriefing(fromBriefing)
                        setPublisherAdView(adManagerAdView)
                        bind(null, section, adHolder.ad.item)
                    }
                    // bindAdHolder runs after the type change, so its mraid checks see the final
                    // "mraid-adx" type.
                    bindAdHolder(adHolder)
                    // Exactly one result per request: onNext is followed immediately by
                    // onComplete.
                    adObservable.onNext(adHolder)
                    adObservable.onComplete()
                }

                // Opening the ad counts as a click and is reported through AdManager.logAdClick
                // with the item's click value and tracking urls.
                override fun onAdOpened() {
                    super.onAdOpened()
                    adHolder.ad.item?.let { item ->
                        AdManager.logAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, fromBriefing)
                    }
                }
            }
            // The request is built at call time, so network type, consent string and location are
            // read at that moment.
            adManagerAdView.loadAd(buildAdManagerAdRequest(neighboringUrls, targetingKeyValues))
        } else {
            // No size fits the page or passes the version gate, so nothing is requested and the
            // exception goes to the crash reporter.
            val illegalState = IllegalStateException(
                    "device is not big enough to render any of our supported DFP banner ad size" +
                            " or this version is not supported")
            CrashReporter.recordException(illegalState)
            if (adObservable.hasObservers()) {
                adObservable.onError(illegalState)
            }
        }
        // loadUnifiedDfpAd uses the same config value. When it expires, a TimeoutException is
        // emitted and recorded by onDfpMraidTimeout; other errors pass through doOnError without
        // being recorded.
        val timeoutSeconds = AppSettings.getConfigSetting().dfpMraidAdsTimeoutSeconds
        return adObservable
                .timeout(timeoutSeconds, TimeUnit.SECONDS)
                .doOnError { error ->
                    onDfpMraidTimeout(timeoutSeconds, error)
                }
    }

    /**
     * Sends one AdLoader request that accepts several formats at once: native ads, custom formats
     * that pass their version gates, the banner sizes in supportedAdSizes and, when flintWinAd is
     * set, the header-bidding template. The server fills one format, which fires its own handler;
     * that handler fills adHolder and emits it on the shared subject. The AdListener only tracks
     * time and clicks and handles the failure path. If the app is below the native minimum
     * version, the whole call goes to loadDfpMraidAd instead.
     */
    @JvmStatic
    fun loadUnifiedDfpAd(adHolder: AdHolder, section: Section?, fromBriefing: Boolean,
                         pageWidthDp: Int, pageHeightDp: Int, neighboringUrls: List<String>,
                         supportedAdSizes: List<DfpAdSize>? = null,
                         targetingKeyValues: Map<String, Any>? = null,
                         enablePromotedCollection: Boolean = false,
                         flintWinAd: Ad? = null, canOverrideDfpUnitId: Boolean = true): Observable<AdHolder> {

        // check if builder is at least dfpMinimumAppVersionNativeAd version of the app,
        // if not, send the adHolder along with adSizes to MRAID flow
        val minNativeVersion = if (fromBriefing) {
            // Briefing placements use their own minimum versions. The same briefing split repeats
            // for custom templates, banner sizes and the collection and FSA gates below.
            AppSettings.getConfigSetting().dfpMinAppVersionNativeBriefing
        } else {
            AppSettings.getConfigSetting().dfpMinAppVersionNative
        }
        if (!AdHelper.isVersionAtLeast(minNativeVersion, fromBriefing)) {
            return loadDfpMraidAd(adHolder, section, fromBriefing, neighboringUrls, supportedAdSizes, targetingKeyValues)
        }

        AdManager.log.d { "[ Loading DFP ad using native + banner unified request ... ]" }
        val adObservable = PublishSubject.create<AdHolder>().toSerialized()

        // get the actual unit id to use depending on the position
        if (canOverrideDfpUnitId) {
            // The override may list several unit ids separated by commas, and the ad position
            // picks one by modulo. For example, "a,b,c" at position 4 gives index 1, so "b" is
            // used. When canOverrideDfpUnitId is false, as from getSingleAdObservable, the given
            // unit id is kept.
            AdOverrideSettings.gamUnitIdOverride?.let { overrideId ->
                val adIds = overrideId.split(",")
                val dfpUnitIdIndex = adHolder.ad.position % adIds.size
                adHolder.ad.item.dfp_unit_id = adIds[dfpUnitIdIndex]
            }
        }
        AdManager.log.d { "DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString { dfpSize ->
            dfpSize.formatAsAdSize()
        }}" }
        // The AdLoader is bound to the unit id chosen above. Each add* call below registers one
        // more format on this same builder.
        val builder = AdLoader.Builder(FlipboardManager.instance.applicationContext, adHolder.ad.item.dfp_unit_id)
                .withNativeAdOptions(createNativeAdOptions())

        // Native ads are always accepted here. The other formats depend on the checks that follow.
        addNativeAd(builder, adHolder, adObservable)
        val minCustomTemplateVersion = if (fromBriefing) {
            AppSettings.getConfigSetting().dfpMinAppVersionNativeCustomTemplateBriefing
        } else {
            AppSettings.getConfigSetting().dfpMinAppVersionNativeCustomTemplate
        }

        // The basic custom template is added only when its version gate passes for this placement
        // type.
        if (AdHelper.isVersionAtLeast(minCustomTemplateVersion, fromBriefing)) {
            addCustomTemplate(builder, adHolder, adObservable)
        }
        // The storyboard gate is checked with fromBriefing set to false for every placement.
        if (AdHelper.isVersionAtLeast(AppSettings.getConfigSetting().dfpMinAppVersionPromotedStoryboardCustomTemplate, false)) {
            addPromotedStoryboardTemplate(builder, adHolder, adObservable, pageWidthDp, pageHeightDp)
        }
        // Promoted collections need both the caller's flag, which prepareAdRequest takes from
        // adQueryConfig, and the version gate.
        if (enablePromotedCollection && AdHelper.isVersionAtLeast(
                        AppSettings.getConfigSetting().dfpMinAppVersionPromotedCollectionCustomTemplate, fromBriefing)) {
            addPromotedCollectionTemplate(builder, adHolder, adObservable, pageWidthDp, pageHeightDp)
        }
        // The FSA template is registered only when a 1x1 size is among the banner sizes;
        // getDfpBannerSizes adds 1x1 when full-page ads are enabled.
        if ((supportedAdSizes?.any { it.width == 1 && it.height == 1 }) == true &&
                AdHelper.isVersionAtLeast(AppSettings.getConfigSetting().dfpMinAppVersionFSACustomTemplate, fromBriefing)) {
            addFsaCustomTemplate(builder, adHolder, adObservable)
        }
        // Registering this template lets the server answer with the header-bidding format, handled
        // by onFlintWinTemplateLoaded. prepareAdRequest passes flintWinAd only when it also sent
        // FLCPM.
        if (flintWinAd != null) {
            addFlintWinTemplate(builder, adObservable, flintWinAd)
        }
        // With null sizes no banner format is registered. prepareAdRequest passes null for
        // native-adx items, so those can fill only with native or custom formats.
        if (supportedAdSizes != null) {
            addBannerAdView(builder, supportedAdSizes, adHolder, section, adObservable, fromBriefing)
        }
        val startTime = System.currentTimeMillis()
        builder.withAdListener(object: AdListener() {
            override fun onAdOpened() {
                adHolder.ad.apply {
                    AdManager.logAdClick(click_value, click_tracking_urls, this, fromBriefing)
                }
            }

            override fun onAdImpression() {
            }

            // With a Flint ad in play, a failure returns that ad instead of an error. On
            // ERROR_CODE_NO_FILL its impressionReason also becomes "GAM_nofill_" followed by its
            // flcpm. Without a Flint ad, an IOException with the error code ends the request.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                val code = adError.code
                AdManager.log.d { "DFP ad request failed to load, error code ($code)" }
                adHolder.ad.loadingTime += (System.currentTimeMillis() - startTime)
                if (adObservable.hasObservers()) {
                    if (flintWinAd != null) {
                        AdManager.log.d { "We serve Flint ad instead" }

                        // The Flint ad gets a new AdHolder, so the DFP request's holder and its
                        // placeholder item are never emitted on this path.
                        val adHolderFlint = AdHolder(flintWinAd)
                        bindAdHolder(adHolderFlint)

                        //update the ad impression to reflect it
                        if (code == AdRequest.ERROR_CODE_NO_FILL) {
                            flintWinAd.impressionReason = "GAM_nofill_${flintWinAd.flcpm}"
                        }
                        adObservable.onNext(adHolderFlint)
                        adObservable.onComplete()
                    } else {
                        if (adObservable.hasObservers()) {
                            adObservable.onError(IOException("DFP ad request failed to load, error code ($code)"))
                        }
                    }
                }
            }

            // Success only records timing, because the result itself is emitted by whichever
            // format handler fired. Any Flint ad gets the same duration and is kept on the holder
            // as flintBackupAd.
            override fun onAdLoaded() {
                val duration = System.currentTimeMillis() - startTime
                adHolder.ad.loadingTime += duration
                flintWinAd?.apply {
                    loadingTime += duration
                    adHolder.flintBackupAd = this
                }
            }
        }).build()

        // The built AdLoader sends the request. Neighboring urls and the merged targeting come
        // from buildAdManagerAdRequest.
        builder.build().loadAd(buildAdManagerAdRequest(neighboringUrls, targetingKeyValues))
        // Same timeout setting as the banner path; expiry emits a TimeoutException, which
        // onUnifiedDfpTimeout records.
        val dfpTimeoutSeconds = AppSettings.getConfigSetting().dfpMraidAdsTimeoutSeconds
        return adObservable
                .timeout(dfpTimeoutSeconds, TimeUnit.SECONDS)
                .doOnError { error ->
                    onUnifiedDfpTimeout(dfpTimeoutSeconds, error)
                }
    }

    /**
     * Returns the first hint unit of type "dfp" that has a unit id, or null when none does. Later
     * matching units are ignored.
     */
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        adHints.units.forEach { adUnit ->
            if (adUnit.type == "dfp" && adUnit.unit_id != null) {
                return adUnit
            }
        }
        return null
    }

    /**
     * Amazon TAM is on unless the service config disables it, with a separate switch for briefing
     * placements.
     */
    private fun isAmazonTamEnabled(fromBriefing: Boolean): Boolean {
        return if (fromBriefing) {
            !ServiceConfig.getInstance().disableAmazonTAMBriefing
        } else {
            !ServiceConfig.getInstance().disableAmazonTAM
        }
    }

    /**
     * Only timeouts reach the crash reporter. SDK load failures are already logged by the
     * listeners that emit them.
     */
    private fun onDfpMraidTimeout(timeoutMillis: Long, error: Throwable) {
        if (error is TimeoutException) {
            CrashReporter.recordException(error, "DFP request timed out after $timeoutMillis seconds")
        }
    }

    /**
     * Replaces the placeholder item with a native-ad wrapper built from the template fields,
     * stores the sanitized LineItemID text and completes the request. bindAdHolder is not called:
     * toFeedItem sets adHolder on both the wrapper and the inner item itself.
     */
    private fun onCustomTemplateLoaded(adHolder: AdHolder,
                                       adObservable: Subject<AdHolder>, nativeCustomTemplateAd: NativeCustomFormatAd) {
        AdManager.log.d { "DFP unified request custom template ad loaded" }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.sanitizeAdValue()
        adHolder.ad.item = nativeCustomTemplateAd.toFeedItem(adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Only logs the label of the tapped asset.
     */
    private fun onNativeCustomTemplateClick(nativeCustomFormatAd: NativeCustomFormatAd, label: String?) {
        AdManager.log.d { "DFP tap on custom template, label: $label" }
    }

    /**
     * Builds a cold chain for one ad: nothing runs until it is subscribed. Ads chained with
     * onErrorResumeNext are therefore requested one after another, never in parallel. The
     * advertising-id lookup is a blocking call, so it runs on an IO thread. Its result moves to
     * the main thread before prepareAdRequest creates SDK objects and calls loadAd.
     */
    private fun buildAdObservable(ad: Ad, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean, canPlaceVideoAd: Boolean,
                                  isScrolling: Boolean, adQueryConfig: AdPlacementConfig = AdPlacementConfig(), neighboringUrls: List<String>,
                                  section: Section? = null, flipmagItem: FeedItem? = null, useSectionUnitUId: Boolean = true,
                                  enableAmazonTam: Boolean = false, adPosition: Int = -1, flintWinAd: Ad? = null,
                                  brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdHolder> {
        // The 0 only starts the chain; getFlintAdKeys ignores its argument. getFlintAdKeys always
        // returns a holder, so the !! further down does not throw.
        return Observable.just(0)
                .observeOnIo()
                .map { getFlintAdKeys(it) }
                .observeOnMainThread()
                .flatMap {
                    prepareAdRequest(ad, adPosition, flintWinAd, flipmagItem, section, pageWidthDp, pageHeightDp,
                            adQueryConfig, fromBriefing, isScrolling, canPlaceVideoAd, brandSafetyTargetingKeys, neighboringUrls,
                            useSectionUnitUId, enableAmazonTam, it!!)
                }
    }

    /**
     * Same check as onDfpMraidTimeout, for the unified request path.
     */
    private fun onUnifiedDfpTimeout(timeoutMillis: Long, error: Throwable) {
        if (error is TimeoutException) {
            CrashReporter.recordException(error, "DFP request timed out after $timeoutMillis seconds")
        }
    }

    /**
     * Links the item back to the holder; for a group, each child is linked too. A single item that
     * is not video or mraid is replaced by a "native-ad" wrapper from createNativeAdFeedItem, so
     * adHolder.ad.item may be a different object after the call. A null item makes the call do
     * nothing.
     */
    private fun bindAdHolder(adHolder: AdHolder) {
        val item = adHolder.ad.item ?: return
        item.adHolder = adHolder
        if (item.isGroup) {
            item.items?.forEach { it.adHolder = adHolder }
        } else if (!item.isVideoAd() && !item.isMraidAd && !item.isMraidAdx) {
            adHolder.ad.item = item.createNativeAdFeedItem(adHolder)
        }
    }

    /**
     * For example, width 300 and height 250 give "300x250"; used only in log output.
     */
    private fun DfpAdSize.formatAsAdSize(): String {
        return "${this.width}x${this.height}"
    }

    /**
     * Tries ads in list order. Each later ad's chain is subscribed only after the previous one
     * errors: with three ads, ad 2 loads only if ad 1 fails or times out, and ad 3 only if ad 2
     * also fails. If every ad fails, ads[0] is marked "no-ad" and emitted instead of an error, so
     * subscribers always get an item. The list must not be empty, because ads[0] is read
     * unconditionally.
     */
    @JvmStatic
    fun getNetworkAdObservable(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean, canPlaceVideoAd: Boolean,
                               isScrolling: Boolean, adQueryConfig: AdPlacementConfig, neighboringUrls: List<String>,
                               section: Section? = null, flipmagItem: FeedItem? = null, adPosition: Int = -1,
                               brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdHolder> {
        // With Open Measurement disabled, verification scripts and the pre-embedded flag are
        // cleared on every ad before any request. This changes the Ad objects the caller passed
        // in.
        if (ServiceConfig.getInstance().disableOpenMeasurementSDK) {
            ads.forEach {
                it.vendor_verification_scripts = null
                it.opensdk_preembedded = false
            }
        }

        // Computed once and shared by every chain built below.
        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)
        var networkAdObservable: Observable<AdHolder> = buildAdObservable(
                ads[0], pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, neighboringUrls,
                section, flipmagItem, enableAmazonTam = enableAmazonTam, adPosition = adPosition,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys)
        for (i in 1 until ads.size) {
            val nextObservable = buildAdObservable(
                    ads[i], pageWidthDp, pageHeightDp, fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, neighboringUrls,
                    section, flipmagItem, enableAmazonTam = enableAmazonTam, adPosition = adPosition,
                    brandSafetyTargetingKeys = brandSafetyTargetingKeys)
            // The lambda ignores which error occurred, so a timeout, no-fill, refused video or
            // unknown ad type all move on to the next ad.
            networkAdObservable = networkAdObservable.onErrorResumeNext { _: Throwable -> nextObservable }
        }

        // The fallback reuses the first ad and rewrites its ad_type. Results are then delivered on
        // the computation scheduler, whichever thread the SDK callback used.
        return networkAdObservable
                .onErrorReturn {
                    val brokenAd = ads.first()
                    brokenAd.ad_type = "no-ad"
                    AdHolder(brokenAd)
                }
                .observeOnComputation()
    }

    /**
     * Records the mediation adapter (empty when unknown), replaces the item with a native-ad
     * wrapper and completes the request.
     */
    private fun onNativeAdLoaded(adHolder: AdHolder, adObservable: Subject<AdHolder>,
                                 unifiedNativeAd: NativeAd) {
        AdManager.log.d { "DFP unified request ${if (unifiedNativeAd.mediaContent?.hasVideoContent() == true) "native video ad" else "native ad"} loaded from adapter: ${unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""}" }
        adHolder.ad.mediationAdapterClassName = unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
        adHolder.ad.item = createNativeAdItem(unifiedNativeAd, adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Builds a two-level item. The inner "native-adx" item carries the ad's text, its first image
     * and the NativeAd. The outer "native-ad" item refers to the inner one and has the id "ad-"
     * plus the ad id. Both point to the same holder and NativeAd. Text values of "_" or blank
     * become null through sanitizeAdValue.
     */
    private fun createNativeAdItem(unifiedNativeAd: NativeAd, adHolder: AdHolder): FeedItem {
        val nativeAdFeedItem = FeedItem().apply {
            id = "synthetic-dfp-native-ad-${unifiedNativeAd.hashCode()}"
            type = "native-adx"
            dfpUnifiedNativeAd = unifiedNativeAd
            title = unifiedNativeAd.headline?.sanitizeAdValue()
            strippedExcerptText = unifiedNativeAd.body?.sanitizeAdValue()
            authorDisplayName = unifiedNativeAd.advertiser?.sanitizeAdValue()
            callToActionText = unifiedNativeAd.callToAction?.sanitizeAdValue()

            // convert NativeAd.Image to Image
            val dfpImage = unifiedNativeAd.images.firstOrNull()
            // Only the first image is used, and only if it has a uri. Width and height come from
            // the drawable and fall back to 0 when the drawable is missing.
            dfpImage?.let {
                it.uri?.let { uri ->
                    image = Image(largeURL = uri.toString()).apply {
                        drawable = it.drawable
                        original_width = it.drawable?.intrinsicWidth ?: 0
                        original_height = it.drawable?.intrinsicHeight ?: 0
                    }
                }
            }
            this.adHolder = adHolder
        }

        return FeedItem().apply {
            type = "native-ad"
            refersTo = nativeAdFeedItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpUnifiedNativeAd = unifiedNativeAd
            this.adHolder = adHolder
        }
    }

    /**
     * Same two-level shape as createNativeAdItem, but filled from named template fields instead of
     * NativeAd getters. The inner item also gets the click url (not sanitized) and the
     * brand-safety flag.
     */
    private fun NativeCustomFormatAd.toFeedItem(adHolder: AdHolder): FeedItem {
        val nativeAdFeedItem = FeedItem()
        nativeAdFeedItem.id = "synthetic-dfp-native-ad-${hashCode()}"
        nativeAdFeedItem.type = "native-adx"
        nativeAdFeedItem.dfpNativeCustomTemplateAd = this
        nativeAdFeedItem.title = getText("headline")?.toString()?.sanitizeAdValue()
        nativeAdFeedItem.strippedExcerptText = getText("body")?.toString()?.sanitizeAdValue()
        nativeAdFeedItem.authorDisplayName = getText("advertiser")?.toString()?.sanitizeAdValue()
        nativeAdFeedItem.callToActionText = getText("call_to_action")?.toString()?.sanitizeAdValue()
        nativeAdFeedItem.sourceURL = getText("click_url")?.toString()
        // brand_safety counts as true only for the exact text "1"; anything else, or a missing
        // field, gives false.
        nativeAdFeedItem.isBrandSafetyAd = getText("brand_safety")?.toString() == "1"
        getImage("image")?.let { image ->
            nativeAdFeedItem.image = Image(largeURL = image.uri.toString()).apply {
                drawable = image.drawable
                original_width = image.drawable?.intrinsicWidth ?: 0
                original_height = image.drawable?.intrinsicHeight ?: 0
            }
        }
        // The logo becomes the author image with its url and drawable but no size.
        getImage("logo")?.let { logo ->
            nativeAdFeedItem.authorImage = Image(largeURL = logo.uri.toString()).apply {
                drawable = logo.drawable
            }
        }
        nativeAdFeedItem.adHolder = adHolder

        val templateAd = this
        return FeedItem().apply {
            type = "native-ad"
            refersTo = nativeAdFeedItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpNativeCustomTemplateAd = templateAd
            this.adHolder = adHolder
        }
    }

    /**
     * Requests custom video controls from the SDK for native video ads.
     */
    private fun createNativeAdOptions(): NativeAdOptions {
        return NativeAdOptions.Builder()
                .setVideoOptions(VideoOptions.Builder()
                        .setCustomControlsRequested(true)
                        .build())
                .build()
    }

    /**
     * Reads the advertising id info, a blocking call that buildAdObservable runs on an IO thread.
     * Returns "1" when limit-ad-tracking is on and "0" when it is off. Returns an empty holder
     * when the id is missing, the info is null or the call throws. The result only feeds the
     * limit_ad_tracking targeting key; the id itself is not returned.
     */
    private fun getFlintAdKeys(ignored: Int): AdIdHolder<String?> {
        var adIdHolder: AdIdHolder<String?>? = null
        try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.context)
            if (advertisingIdInfo != null) {
                adIdHolder = if (advertisingIdInfo.id != null) {
                    AdIdHolder(if (advertisingIdInfo.isLimitAdTrackingEnabled) "1" else "0")
                } else {
                    AdIdHolder(null)
                }
            }
        } catch (e: Exception) {
            adIdHolder = AdIdHolder(null)
        }
        return adIdHolder ?: AdIdHolder(null)
    }

    /**
     * Writes the position onto the ad and the Flint ad, gathers DFP targeting and picks a loader
     * by ad type and item type. Invalid cases return Observable.error instead of throwing, so the
     * caller's fallback or no-ad handling takes over. After any successful load, brand-safety keys
     * are fetched when the ad has a brandsafety value, and the holder is emitted only once they
     * arrive.
     */
    private fun prepareAdRequest(ad: Ad, position: Int, flintWinAd: Ad?, flipmagItem: FeedItem?, section: Section?,
                                 pageWidthDp: Int, pageHeightDp: Int,
                                 adQueryConfig: AdPlacementConfig, fromBriefing: Boolean,
                                 isScrolling: Boolean, canPlaceVideoAd: Boolean,
                                 brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
                                 neighboringUrls: List<String>, useSectionUnitUId: Boolean, enableAmazonTam: Boolean,
                                 adIdHolder: AdIdHolder<String?>): Observable<AdHolder> {
        AdManager.log.d { "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} " }
        ad.position = position
        flintWinAd?.position = position
        val adHolder = AdHolder(ad)

        // Ad hints from the flipmag item take precedence over the section's hints.
        val adHints = flipmagItem?.adhints ?: section?.meta?.adHints
        val dfpAdUnit = adHints?.let { findDfpAdUnit(it) }
        val supportedAdSizes = getDfpBannerSizes(pageWidthDp, pageHeightDp, adQueryConfig, fromBriefing)

        // Starts from a copy of the hint unit's key/values, so the writes below do not change the
        // hints. ngl then reflects isScrolling as "1" or "0".
        val targetingKeyValues: MutableMap<String, Any> = dfpAdUnit?.kvs?.toMutableMap() ?: mutableMapOf()
        targetingKeyValues["ngl"] = if (isScrolling) "1" else "0"
        adIdHolder.value?.let {
            targetingKeyValues["limit_ad_tracking"] = it
        }
        // The position is stored as an Int and sent through toString, so -1 goes out when no
        // position was given.
        targetingKeyValues["ad_position"] = position
        // Autoplay needs the briefing autoplay setting, video ad support and the caller's
        // permission all together. The same flag also gates VAST header bidding below.
        val autoplayVideoOk = BriefingAdManager.autoplayEnabled() && AdVideoSupport.isVideoAdEnabled() && canPlaceVideoAd
        var shouldSendHeaderBidding = false
        targetingKeyValues["autoplay_video_ok"] = if (autoplayVideoOk) "1" else "0"
        // FLCPM is sent only when the Flint ad has an flcpm and is either not VAST or can
        // autoplay; a settings override replaces the value. For example, a VAST Flint ad with
        // autoplayVideoOk false sends no FLCPM, and flintWinAd is then not passed on to
        // loadUnifiedDfpAd.
        if (flintWinAd != null) {
            flintWinAd.flcpm?.let { flcpm ->
                AdManager.log.d { "flint header bidding: flcpm $flcpm ad_type ${flintWinAd.ad_type} sub_type ${flintWinAd.sub_type} " }
                if (!flintWinAd.isVast || autoplayVideoOk) {
                    targetingKeyValues["FLCPM"] = AdOverrideSettings.flcpmOverride ?: flcpm
                    shouldSendHeaderBidding = true
                }
            }
            // Bidder and ad id are sent whenever present, even when FLCPM was withheld.
            flintWinAd.flint_bidder?.let { targetingKeyValues["flint_bidder"] = it }
            flintWinAd.flint_ad_id?.let { targetingKeyValues["flint_ad_id"] = it }
        }

        if (AdHelper.isBrandSafetyEnabled(fromBriefing)) {
            targetingKeyValues["brand_safety"] = "1"
        }

        // Each brand-safety list is added only when non-empty. Lists go out as multi-value
        // targeting in buildAdManagerAdRequest.
        brandSafetyTargetingKeys?.let { safetyTargetingKeys ->
            if (safetyTargetingKeys.tags.isNotEmpty()) {
                targetingKeyValues["brand_safety_tags"] = safetyTargetingKeys.tags
            }

            if (safetyTargetingKeys.keywords.isNotEmpty()) {
                targetingKeyValues["keywords"] = safetyTargetingKeys.keywords
            }

            if (safetyTargetingKeys.adjacentTopics.isNotEmpty()) {
                targetingKeyValues["adjacent_topics"] = safetyTargetingKeys.adjacentTopics
            }

            if (safetyTargetingKeys.contentUrls.isNotEmpty()) {
                targetingKeyValues["content_urls"] = safetyTargetingKeys.contentUrls
            }

            safetyTargetingKeys.firstContentUrl?.let {
                targetingKeyValues["turl"] = it
            }

            // true and false become "1" and "0"; null leaves the key out.
            safetyTargetingKeys.isFirstUrlClean?.let { isFirstAdjacentItemClean ->
                targetingKeyValues["isFirstAdjacentItemClean"] = if (isFirstAdjacentItemClean) "1" else "0"
            }
        }

        // Branches are tested in order and the first match wins. The final else turns any other ad
        // into an error.
        val adObservable: Observable<AdHolder> = when {
            // Standard mraid-adx ads take the banner-only path with no targeting map. Only the
            // common keys from buildAdManagerAdRequest are sent for them, not the keys built
            // above.
            ad.ad_type == "standard" && ad.item.isMraidAdx ->
                loadDfpMraidAd(adHolder, section, fromBriefing, neighboringUrls, supportedAdSizes)
            // native-adx items go through the unified path with no banner sizes and no Flint ad.
            ad.ad_type == "native" && ad.item.isNativeAdx() ->
                loadUnifiedDfpAd(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp, neighboringUrls,
                        null, targetingKeyValues, false, null)
            // A DFP redirect needs a unit id, either from the hints or already on the item.
            ad.ad_type == "native" && ad.item?.isDfpRedirect == true &&
                    (dfpAdUnit != null || ad.item.dfp_unit_id != null) -> {

                // Use the DFP unit id from the ad hints when allowed
                if (useSectionUnitUId && dfpAdUnit != null) {
                    // When useSectionUnitUId is set, the hint's unit id replaces the item's.
                    // getSingleAdObservable turns this off to keep the id it was given.
                    adHolder.ad.item.dfp_unit_id = dfpAdUnit.unit_id
                }

                // Amazon TAM runs only when enabled and 300x250 is among the banner sizes, the
                // only size the TAM request asks for. Its wait is added to loadingTime. In
                // tamTargetingKeyValues + targetingKeyValues the right-hand map wins on equal
                // keys, so if both hold ad_position, the value from targetingKeyValues is kept.
                if (enableAmazonTam && supportedAdSizes.any { it.width == 300 && it.height == 250 }) {
                    val amazonRequestMillis = System.currentTimeMillis()
                    requestAmazonTamObservable()
                            .subscribeOnIo()
                            .flatMap { tamTargetingKeyValues ->
                                ad.loadingTime += (System.currentTimeMillis() - amazonRequestMillis)
                                loadUnifiedDfpAd(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp, neighboringUrls,
                                        supportedAdSizes, tamTargetingKeyValues + targetingKeyValues, adQueryConfig.enablePromotedCollection,
                                        if (shouldSendHeaderBidding) flintWinAd else null, useSectionUnitUId)
                            }
                } else {
                    loadUnifiedDfpAd(adHolder, section, fromBriefing, pageWidthDp, pageHeightDp, neighboringUrls,
                            supportedAdSizes, targetingKeyValues, adQueryConfig.enablePromotedCollection,
                            if (shouldSendHeaderBidding) flintWinAd else null, useSectionUnitUId)
                }
            }
            // Other valid ads that are not third-party network ads need no network request; they
            // are bound and emitted at once.
            ad.isValid && !ad.isThirdPartyNetworkAd -> {
                // prevent from back to back video ad
                if (ad.isVast && !canPlaceVideoAd) {
                    // A VAST ad is refused when canPlaceVideoAd is false. The error sends the
                    // caller on to its next ad or to no-ad.
                    Observable.error(IllegalArgumentException(
                            "Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                } else {
                    bindAdHolder(adHolder)
                    Observable.just(adHolder)
                }
            }

            else -> Observable.error(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
        }
        // Brand Safety Integration
        return adObservable.flatMap { loadedAdHolder ->
            val brandsafety = ad.brandsafety
            // A non-blank brandsafety value triggers fetchBrandSafetyKeys. The holder is emitted
            // after the keys are stored on it, and a fetch error fails the whole ad.
            if (brandsafety != null && !brandsafety.isBlank()) {
                AdService.fetchBrandSafetyKeys(brandsafety)
                        .doOnNext { keys -> loadedAdHolder.brandSafetyKeys = keys }
                        .map { loadedAdHolder }
            } else {
                Observable.just(loadedAdHolder)
            }
        }
    }

    /**
     * Hides the caret on the wrapped item, then wraps it in a "native-ad" item that refers to it
     * and keeps its id and custom template ad.
     */
    private fun FeedItem.createNativeAdFeedItem(adHolder: AdHolder): FeedItem {
        hideCaretIcon = true
        return FeedItem().apply {
            type = "native-ad"
            refersTo = this@createNativeAdFeedItem
            id = this@createNativeAdFeedItem.id
            this.adHolder = adHolder
            dfpNativeCustomTemplateAd = this@createNativeAdFeedItem.dfpNativeCustomTemplateAd
        }
    }

    /**
     * Banner result of a unified request. It relabels the ad the same way loadDfpMraidAd does on
     * load, but adds no loading time here, because the AdLoader listener's onAdLoaded records it.
     */
    private fun onBannerAdViewLoaded(adHolder: AdHolder, adObservable: Subject<AdHolder>,
                                     fromBriefing: Boolean, section: Section?, adManagerAdView: AdManagerAdView) {
        AdManager.log.d { "DFP unified request banner ad loaded" }
        adHolder.ad.mediationAdapterClassName = adManagerAdView.responseInfo?.mediationAdapterClassName ?: ""
        adHolder.ad.ad_type = "standard"
        adHolder.ad.item.apply { type = "mraid-adx" }
        // Height is passed first, as in loadDfpMraidAd, so a 300x600 fill becomes DfpAdSize(600,
        // 300).
        adHolder.ad.item.dfp_ad_sizes = listOf(DfpAdSize(adManagerAdView.adSize.height, adManagerAdView.adSize.width))
        adHolder.view = AdTileView(FlipboardManager.instance.applicationContext).apply {
            setFromBriefing(fromBriefing)
            setPublisherAdView(adManagerAdView)
            bind(null, section, adHolder.ad.item)
        }
        bindAdHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onFlintWinTemplateClick(nativeCustomFormatAd: NativeCustomFormatAd, label: String?) {
        AdManager.log.d { "DFP tap on custom template, label: $label" }
    }

    /**
     * Each subscription sends a new TAM request. It emits exactly one map and then completes, with
     * an empty map on failure, so a failed bid never stops the DFP request that follows.
     */
    @JvmStatic
    fun requestAmazonTamObservable(): Observable<Map<String, Any>> {
        return Observable.create { requestAmazonTam(it) }
    }

    /**
     * Requests Amazon TAM bids and emits the custom targeting key/values to add in the DFP ad call.
     */
    private fun requestAmazonTam(adResponseEmitter: ObservableEmitter<Map<String, Any>>) {
        // When a consent string is present, it is forwarded as us_privacy, the same value
        // buildAdManagerAdRequest sends to DFP.
        val amazonDTBAdRequest = DTBAdRequest()
        ConsentManager.getUsPrivacyString()?.run {
            amazonDTBAdRequest.putCustomTarget("us_privacy", this)
        }
        // Only a 300x250 slot is requested; the slot id depends on isBoxer.
        amazonDTBAdRequest.setSizes(
                DTBAdSize(300, 250,
                        if (FlipboardManager.instance.isBoxer) "<AMAZON_TAM_SLOT_UUID_BOXER>" else "<AMAZON_TAM_SLOT_UUID>"))

        amazonDTBAdRequest.loadAd(object: DTBAdCallback {
            override fun onFailure(adError: AdError) {
                AdManager.log.d { "Amazon TAM request failed, error: ${adError.message}" }
                adResponseEmitter.onNext(emptyMap())
                adResponseEmitter.onComplete()
            }

            override fun onSuccess(adResponse: DTBAdResponse) {
                // The response's key/values are emitted unchanged, and prepareAdRequest merges
                // them into the DFP targeting.
                val customTargeting = adResponse.defaultDisplayAdsRequestCustomParams
                AdManager.log.d { "Amazon TAM request loaded, custom parameters: ${customTargeting.entries.joinToString { "${it.key}=${it.value}" }}" }
                adResponseEmitter.onNext(customTargeting)
                adResponseEmitter.onComplete()
            }
        })
    }

    /**
     * Registers the header-bidding custom format. When it loads, the Flint ad, not the DFP
     * placeholder, becomes the result.
     */
    private fun addFlintWinTemplate(builder: AdLoader.Builder, adObservable: Subject<AdHolder>,
                                    flintWinAd: Ad): AdLoader.Builder {
        return builder.forCustomFormatAd("11863818", { onFlintWinTemplateLoaded(flintWinAd, adObservable, it) }
        ) { nativeCustomFormatAd, s -> onFlintWinTemplateClick(nativeCustomFormatAd, s) }
    }

    /**
     * Attaches the loaded template to the Flint ad's item and emits it in a new AdHolder, leaving
     * the DFP request's holder unused. bindAdHolder may then wrap the Flint item in a native-ad
     * item, just as it does other single items.
     */
    private fun onFlintWinTemplateLoaded(
            flintWinAd: Ad,
            adObservable: Subject<AdHolder>,
            flintWinCustomTemplate: NativeCustomFormatAd
    ) {
        AdManager.log.d { "DFP unified request header bidding ad loaded ${flintWinCustomTemplate.getText("Hide")}" }
        flintWinAd.item.dfpNativeCustomTemplateAd = flintWinCustomTemplate
        val adWinHolder = AdHolder(flintWinAd)
        bindAdHolder(adWinHolder)
        adObservable.onNext(adWinHolder)
        adObservable.onComplete()
    }

    /**
     * Returns the banner sizes allowed for this page. Each size needs its config flag, a page
     * strictly larger than the ad in both dimensions, and a passing version gate looked up by size
     * name. For example, 360x640 dp with all flags on gives 300x250, 300x600 and 1x1; 360x560
     * drops 300x600; a page exactly 300 dp wide gets neither fixed size. The list may be empty,
     * which loadDfpMraidAd treats as an error.
     */
    @JvmStatic
    fun getDfpBannerSizes(pageWidthDp: Int, pageHeightDp: Int,
                          adQueryConfig: AdPlacementConfig, fromBriefing: Boolean): List<DfpAdSize> {
        val dfpMinSupportedVersions = if (fromBriefing) {
            AppSettings.getConfigSetting().dfpMinAppVersionBannerBriefing
        } else {
            AppSettings.getConfigSetting().dfpMinAppVersionBanner
        }
        val adSizes = mutableListOf<DfpAdSize>()

        if (adQueryConfig.enable300x250Ads && pageWidthDp > 300 && pageHeightDp > 250) {
            val minVersion = dfpMinSupportedVersions["300x250"]
            if (AdHelper.isVersionAtLeast(minVersion, fromBriefing)) {
                adSizes.add(DfpAdSize(250, 300))
            }
        }
        if (adQueryConfig.enable300x600Ads && pageWidthDp > 300 && pageHeightDp > 600) {
            val minVersion = dfpMinSupportedVersions["300x600"]
            if (AdHelper.isVersionAtLeast(minVersion, fromBriefing)) {
                adSizes.add(DfpAdSize(600, 300))
            }
        }

        // 1x1 needs no room check. Including it also lets loadUnifiedDfpAd register the FSA
        // template.
        if (adQueryConfig.enableFullPageAds) {
            val minVersion = dfpMinSupportedVersions["1x1"]
            if (AdHelper.isVersionAtLeast(minVersion, fromBriefing)) {
                adSizes.add(DfpAdSize(1, 1))
            }
        }
        return adSizes
    }

    /**
     * Builds targeting in layers. First come network type, experiment hash, bundle status,
     * promotion id and us_privacy. Then the caller's map is added and overwrites equal keys.
     * has_location is written last and always wins. Collections are sent as multi-value lists of
     * strings; anything else is sent through toString.
     */
    private fun buildAdManagerAdRequest(neighboringUrls: List<String>, targetingKeyValues: Map<String, Any>?): AdManagerAdRequest {
        val dfpBuilder = AdManagerAdRequest.Builder()
        val complicatedTargeting = mutableMapOf<String, Any>()

        complicatedTargeting["connection"] = FlipboardManager.instance.networkManager.networkType

        complicatedTargeting["experiments"] = ExperimentHashes.getHash()
        if (BottomSheetUtil.isBundleInstalled(FlipboardManager.instance.applicationContext)) {
            complicatedTargeting["bundle_status"] = "1"
        }
        // store flavor check
        val promotionId = if ("play-store" == "galaxy-store") {
            "galaxystore"
        } else {
            // The promotion id comes from the install_promotion_id preference and is sent only
            // when it is set.
            GlobalPrefs.getSharedPreferences().getString("install_promotion_id", null)
        }
        if (promotionId != null) {
            complicatedTargeting["promotion"] = promotionId
        }
        ConsentManager.getUsPrivacyString()?.run {
            complicatedTargeting["us_privacy"] = this
        }

        targetingKeyValues?.let {
            complicatedTargeting.putAll(it)
        }
        complicatedTargeting["has_location"] = if (LocationPrompter.lastLocation == null) "0" else "1"
        // For example, listOf("a", "b") goes out as two values of one key, and 3 goes out as "3".
        complicatedTargeting.forEach {
            val value = it.value
            if (value is Collection<*>) {
                dfpBuilder.addCustomTargeting(it.key, value.map { element -> element.toString() })
            } else {
                dfpBuilder.addCustomTargeting(it.key, value.toString())
            }
        }

        (complicatedTargeting["udid"] as? String)?.run {
            // Only a String value under udid is used as the publisher-provided id; values of other
            // types are ignored here but still sent as targeting above.
            dfpBuilder.setPublisherProvidedId(this)
        }
        AdManager.log.d { "DFP request info: Targeting key/values: ${complicatedTargeting.entries.joinToString { "${it.key}=${it.value}" }}" }

        // The location is attached only when one is known, matching has_location.
        LocationPrompter.lastLocation?.apply {
            dfpBuilder.setLocation(this)
        }

        AdManager.log.debug("[GAM Request] Neighboring URLs ${neighboringUrls.joinToString(", ")}")
        // Neighboring content urls are passed to the SDK unchanged; an empty list is allowed.
        dfpBuilder.setNeighboringContentUrls(neighboringUrls)
        return dfpBuilder.build()
    }

    /**
     * Sends a single request in which a Flint ad can compete with DFP. The first ad whose sub_type
     * is not dfp_redirect becomes flintWinAd, and the first dfp_redirect ad is the one requested.
     * Without a redirect, a bare Ad with ad_type "no-ad" is passed through prepareAdRequest
     * instead. Any error, including a timeout, yields ads.first() marked "no-ad", so the list must
     * not be empty.
     */
    @JvmStatic
    fun getSingleAdObservable2(ads: List<Ad>, pageWidthDp: Int, pageHeightDp: Int, fromBriefing: Boolean, canPlaceVideoAd: Boolean,
                               isScrolling: Boolean, adQueryConfig: AdPlacementConfig, neighboringUrls: List<String>,
                               section: Section? = null, flipmagItem: FeedItem? = null, adPosition: Int = -1,
                               brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdHolder> {
        val flintWinAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        val ad = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply {
            this.ad_type = "no-ad" }

        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)
        return buildAdObservable(
                ad, pageWidthDp, pageHeightDp,
                fromBriefing, canPlaceVideoAd, isScrolling, adQueryConfig, neighboringUrls,
                section, flipmagItem,
                enableAmazonTam = enableAmazonTam, adPosition = adPosition, flintWinAd = flintWinAd,
                brandSafetyTargetingKeys = brandSafetyTargetingKeys)
                .onErrorReturn {
                    val brokenAd = ads.first()
                    brokenAd.ad_type = "no-ad"

                    AdHolder(brokenAd)
                }
                .observeOnComputation()
    }

    /** Loads the first of [ads] that fills, each allowed to show after [minItemsBeforeShown] items and [minPagesBeforeShown] pages. */
    fun processAds(ads: List<Ad>, minItemsBeforeShown: Int, minPagesBeforeShown: Int, isBriefingAd: Boolean,
                   isPersistentVideoDue: Boolean, allowPersistentVideo: Boolean, adQueryConfig: AdPlacementConfig,
                   neighboringUrls: List<String>, section: Section?, placedCount: Int = -1,
                   brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdHolder> {
        // Placement limits are written onto every ad before any request is built.
        prepareForPlacement(ads, minItemsBeforeShown, minPagesBeforeShown)
        // The system configuration gives the whole screen size in dp, not the size of any
        // particular view.
        val screen = android.content.res.Resources.getSystem().configuration
        // Video is allowed only when a persistent video is due and also allowed; isScrolling is
        // false.
        return getNetworkAdObservable(ads, screen.screenWidthDp, screen.screenHeightDp, isBriefingAd,
                isPersistentVideoDue && allowPersistentVideo, false, adQueryConfig, neighboringUrls, section,
                adPosition = placedCount, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
    }

    /** Like [processAds], but lets the Flint ad's flcpm compete with the DFP redirect in a single request. */
    fun processAdsByFlcpm(ads: List<Ad>, minItemsBeforeShown: Int, minPagesBeforeShown: Int, isBriefingAd: Boolean,
                          isPersistentVideoDue: Boolean, allowPersistentVideo: Boolean, adQueryConfig: AdPlacementConfig,
                          neighboringUrls: List<String>, section: Section?, placedCount: Int = -1,
                          brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null): Observable<AdHolder> {
        prepareForPlacement(ads, minItemsBeforeShown, minPagesBeforeShown)
        val screen = android.content.res.Resources.getSystem().configuration
        // Same inputs as processAds, but the ads go into one competing request through
        // getSingleAdObservable2 instead of a one-after-another fallback chain.
        return getSingleAdObservable2(ads, screen.screenWidthDp, screen.screenHeightDp, isBriefingAd,
                isPersistentVideoDue && allowPersistentVideo, false, adQueryConfig, neighboringUrls, section,
                adPosition = placedCount, brandSafetyTargetingKeys = brandSafetyTargetingKeys)
    }

    /**
     * Overwrites both limits on each ad, changing the caller's objects.
     */
    private fun prepareForPlacement(ads: List<Ad>, minItemsBeforeShown: Int, minPagesBeforeShown: Int) {
        ads.forEach {
            it.min_items_before_shown = minItemsBeforeShown
            it.min_pages_before_shown = minPagesBeforeShown
        }
    }

    /**
     * Registers the basic custom format, which onCustomTemplateLoaded turns into a native-ad item.
     */
    private fun addCustomTemplate(builder: AdLoader.Builder, adHolder: AdHolder, adObservable: Subject<AdHolder>): AdLoader.Builder {
        return builder.forCustomFormatAd("11778778", { onCustomTemplateLoaded(adHolder, adObservable, it) }
        ) { nativeCustomFormatAd, s -> onNativeCustomTemplateClick(nativeCustomFormatAd, s) }
    }

    /**
     * Registers the promoted collection format. Loading it starts a second fetch, so the request
     * completes only after that stream, and any companion ad, arrive.
     */
    private fun addPromotedCollectionTemplate(builder: AdLoader.Builder, adHolder: AdHolder, adObservable: Subject<AdHolder>, pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {
        return builder.forCustomFormatAd("11863184", { onPromotedCollectionStream(adObservable, adHolder, pageWidthDp, pageHeightDp, it) }
        ) { nativeCustomFormatAd, s -> onPromotedCollectionClick(nativeCustomFormatAd, s) }
    }

    /**
     * Reads the collection, line item, filter, lang and FSAUnitID fields. Without a collection uri
     * the request fails. Otherwise the stream is fetched on IO and handed to
     * onPromotedCollectionStreamItems, and fetch errors become the request's error.
     */
    private fun onPromotedCollectionStream(adObservable: Subject<AdHolder>, adHolder: AdHolder, pageWidthDp: Int, pageHeightDp: Int, nativeCustomFormatAd: NativeCustomFormatAd) {
        AdManager.log.d { "DFP promoted collection ad loaded" }
        val fsaUnitId = nativeCustomFormatAd.getText("FSAUnitID")?.toString()?.sanitizeAdValue()
        val collectionUri = nativeCustomFormatAd.getText("collection")?.toString()?.sanitizeAdValue()
        val lineItemId = nativeCustomFormatAd.getText("LineItemID")?.toString()?.sanitizeAdValue()
        val filter = nativeCustomFormatAd.getText("Filter")?.toString()?.sanitizeAdValue()
        val lang = nativeCustomFormatAd.getText("Lang")?.toString()?.sanitizeAdValue()

        AdManager.log.d { "Promoted Collection data: $collectionUri [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang" }
        if (collectionUri == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            AdService.fetchPromotedStream(collectionUri, lineItemId, filter, lang)
                    .subscribeOnIo()
                    .doOnNext { onPromotedCollectionStreamItems(adHolder, nativeCustomFormatAd, lineItemId, fsaUnitId, adObservable, pageWidthDp, pageHeightDp, it) }
                    .doOnError { forwardCollectionError(adObservable, it) }
                    .subscribe(IgnoringObserver())
        }
    }

    private fun onPromotedCollectionStreamItems(adHolder: AdHolder, nativeCustomFormatAd: NativeCustomFormatAd, lineItemId: String?, fsaUnitId: String?, adObservable: Subject<AdHolder>, pageWidthDp: Int, pageHeightDp: Int, feedItemStream: FeedItemStream) {
        // Picks the first group that has at least one child; every other stream item is ignored.
        val promotedCollection = feedItemStream.stream?.firstOrNull { item -> item.isGroup && item.items.isNotNullOrEmpty() }

        if (promotedCollection != null) {
            // The group itself becomes the ad item after createPromotedCollection decorates it.
            // Its remoteid and type are kept as the franchise id and type.
            adHolder.ad.item = createPromotedCollection(promotedCollection, nativeCustomFormatAd)
            adHolder.ad.lineItemId = lineItemId
            adHolder.ad.franchiseId = promotedCollection.remoteid
            adHolder.ad.franchiseType = promotedCollection.type
            // The item is a group, so bindAdHolder only links it and its children to the holder
            // and does not wrap it.
            bindAdHolder(adHolder)
            // Without an FSA unit id, the collection is the result. With one, a companion ad from
            // that unit must load first and is stored as dfp_companion_ad; if the companion fails,
            // the collection is dropped.
            if (fsaUnitId == null) {
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            } else {
                getSingleAdObservable(null, fsaUnitId, pageWidthDp, pageHeightDp)
                        .observeOnComputation()
                        .doOnNext { onPromotedCollectionCompanion(adHolder, adObservable, it) }
                        .doOnError { onPromotedCollectionError(adObservable, it) }
                        .subscribe(IgnoringObserver())
            }

        } else {
            adObservable.onError(IllegalStateException("no collection is returned"))
        }
    }

    /**
     * The companion's error becomes the error of the whole promoted-collection request.
     */
    private fun onPromotedCollectionError(adObservable: Subject<AdHolder>, e: Throwable) {
        AdManager.log.d { "promoted collection FSA failed to load, dropping promoted collection" }
        adObservable.onError(e)
    }

    private fun onPromotedCollectionClick(nativeCustomFormatAd: NativeCustomFormatAd, s: String?) {
        AdManager.log.d { "DFP tap on custom template, label: $s" }
    }

    /**
     * Registers the FSA custom format; its handler turns the placeholder item into a 1x1 mraid
     * item.
     */
    private fun addFsaCustomTemplate(builder: AdLoader.Builder, adHolder: AdHolder, adObservable: Subject<AdHolder>): AdLoader.Builder {
        return builder.forCustomFormatAd("11865507", { onFsaCustomTemplateLoaded(adHolder, adObservable, it) }
        ) { nativeCustomFormatAd, s -> onCustomTemplateClick(nativeCustomFormatAd, s) }
    }

    /**
     * Requests one DFP redirect for the given unit id; the promoted collection and storyboard
     * handlers use it for their companion ads. Amazon TAM, section unit ids and the position are
     * off, no neighboring urls are sent, video is allowed, and banner sizes come from a default
     * AdPlacementConfig. There is no no-ad fallback, so errors reach the caller.
     */
    fun getSingleAdObservable(section: Section?, dfpUnitId: String, pageWidthDp: Int, pageHeightDp: Int): Observable<AdHolder> {

        val nextDayAd = Ad().apply {
            ad_type = "native"
            sub_type = "dfp_redirect"
            item = FeedItem("dfp-redirect").apply { dfp_unit_id = dfpUnitId }
        }

        return buildAdObservable(
                nextDayAd, pageWidthDp, pageHeightDp,
                false, true, false,
                neighboringUrls = emptyList(), section = section, useSectionUnitUId = false,
                enableAmazonTam = false, adPosition = -1)
    }

    /**
     * Attaches the companion holder, and only then emits and completes the outer request.
     */
    private fun onPromotedCollectionCompanion(adHolder: AdHolder, adObservable: Subject<AdHolder>, companionAd: AdHolder) {
        adHolder.ad.dfp_companion_ad = companionAd
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Registers the promoted storyboard format, handled by onPromotedStoryboardLoaded.
     */
    private fun addPromotedStoryboardTemplate(builder: AdLoader.Builder, adHolder: AdHolder, adObservable: Subject<AdHolder>, pageWidthDp: Int, pageHeightDp: Int): AdLoader.Builder {
        return builder.forCustomFormatAd("11917292", { onPromotedStoryboardLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, it) }
        ) { nativeCustomFormatAd, s -> onStoryboardTemplateClick(nativeCustomFormatAd, s) }
    }

    /**
     * Works like onPromotedCollectionStream, but reads the StoryBoard and FSAUnitsID fields and
     * passes 1 as an extra argument to fetchPromotedStream.
     */
    private fun onPromotedStoryboardLoaded(adObservable: Subject<AdHolder>, adHolder: AdHolder, pageWidthDp: Int, pageHeightDp: Int, nativeCustomFormatAd: NativeCustomFormatAd) {
        AdManager.log.d { "DFP promoted storyboard ad loaded" }
        val fsaUnitId = nativeCustomFormatAd.getText("FSAUnitsID")?.toString()?.sanitizeAdValue()
        val storyboardUri = nativeCustomFormatAd.getText("StoryBoard")?.toString()?.sanitizeAdValue()
        val lineItemId = nativeCustomFormatAd.getText("LineItemID")?.toString()?.sanitizeAdValue()
        val filter = nativeCustomFormatAd.getText("Filter")?.toString()?.sanitizeAdValue()
        val lang = nativeCustomFormatAd.getText("Lang")?.toString()?.sanitizeAdValue()

        AdManager.log.d { "Promoted storyboard data: $storyboardUri [Line Item ID]: $lineItemId [filter]: $filter [lang]: $lang" }
        // sanitizeAdValue already turns blank text into null, so this check fails only for a
        // missing StoryBoard value.
        if (storyboardUri.isNullOrBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        } else {
            AdService.fetchPromotedStream(storyboardUri, lineItemId, filter, lang, 1)
                    .subscribeOnIo()
                    .doOnNext { onPromotedStoryboardStream(adHolder, nativeCustomFormatAd, lineItemId, fsaUnitId, adObservable, pageWidthDp, pageHeightDp, it) }
                    .doOnError { forwardStoryboardError(adObservable, it) }
                    .subscribe(IgnoringObserver())
        }
    }

    private fun onPromotedStoryboardStream(adHolder: AdHolder, nativeCustomFormatAd: NativeCustomFormatAd, lineItemId: String?, fsaUnitId: String?, adObservable: Subject<AdHolder>, pageWidthDp: Int, pageHeightDp: Int, feedItemStream: FeedItemStream) {
        // Takes the first stream item that is a section.
        val storyboardItem = feedItemStream.stream?.firstOrNull { item -> item.isSection }

        if (storyboardItem != null) {
            // The section item becomes the ad item, decorated in place by
            // createPromotedStoryboard.
            adHolder.ad.item = createPromotedStoryboard(storyboardItem, nativeCustomFormatAd)
            adHolder.ad.lineItemId = lineItemId
            bindAdHolder(adHolder)
            // Same companion rule as promoted collections: with an FSA unit id, the result waits
            // for that ad, and its failure drops the storyboard.
            if (fsaUnitId == null) {
                adObservable.onNext(adHolder)
                adObservable.onComplete()
            } else {
                getSingleAdObservable(null, fsaUnitId, pageWidthDp, pageHeightDp)
                        .observeOnComputation()
                        .doOnNext { onStoryboardCompanion(adHolder, adObservable, it) }
                        .doOnError { onPromotedStoryboardError(adObservable, it) }
                        .subscribe(IgnoringObserver())
            }
        } else {
            adObservable.onError(IllegalStateException("no storyboard is returned"))
        }
    }

    private fun onStoryboardCompanion(adHolder: AdHolder, adObservable: Subject<AdHolder>, companionAd: AdHolder) {
        adHolder.ad.dfp_companion_ad = companionAd
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onPromotedStoryboardError(adObservable: Subject<AdHolder>, e: Throwable) {
        AdManager.log.d { "promoted storyboard FSA failed to load, dropping promoted storyboard" }
        adObservable.onError(e)
    }

    /**
     * Fetch errors end the request without a log line.
     */
    private fun forwardStoryboardError(adObservable: Subject<AdHolder>, e: Throwable) {
        adObservable.onError(e)
    }

    private fun onStoryboardTemplateClick(nativeCustomFormatAd: NativeCustomFormatAd, s: String?) {
        AdManager.log.d { "DFP tap on custom template, label: $s" }
    }

    /**
     * Keeps the existing item but turns it into a 1x1 "mraid" item that carries the template and
     * its CeltraTag text as script, and marks the ad as standard. bindAdHolder runs after the type
     * change so its mraid check sees the new type.
     */
    private fun onFsaCustomTemplateLoaded(adHolder: AdHolder, adObservable: Subject<AdHolder>,
                                          nativeCustomFormatAd: NativeCustomFormatAd) {
        AdManager.log.d { "DFP unified request FSA custom template ad loaded" }
        val lineItemId = nativeCustomFormatAd.getText("LineItemID")?.toString()?.sanitizeAdValue()

        adHolder.ad.ad_type = "standard"
        adHolder.ad.lineItemId = lineItemId
        adHolder.ad.item.apply {
            dfpNativeCustomTemplateAd = nativeCustomFormatAd
            // Unlike the other template fields, this text is not passed through sanitizeAdValue.
            script = nativeCustomFormatAd.getText("CeltraTag").toString()
            isBrandSafetyAd = nativeCustomFormatAd.getText("brand_safety")?.toString() == "1"
            type = "mraid"
            size = AdSize(1, 1)
        }
        bindAdHolder(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onCustomTemplateClick(nativeCustomFormatAd: NativeCustomFormatAd, s: String?) {
        AdManager.log.d { "DFP tap on custom template, label: $s" }
    }

    /**
     * Registers the banner sizes on the AdLoader, each converted to an AdSize one to one. A filled
     * banner view arrives in onBannerAdViewLoaded. Default AdManagerAdViewOptions are set.
     */
    private fun addBannerAdView(builder: AdLoader.Builder, supportedAdSizes: List<DfpAdSize>, adHolder: AdHolder,
                                section: Section?, adObservable: Subject<AdHolder>, fromBriefing: Boolean): AdLoader.Builder {
        val listener = OnAdManagerAdViewLoadedListener { onBannerAdViewLoaded(adHolder, adObservable, fromBriefing, section, it) }
        builder.forAdManagerAdView(listener, *(supportedAdSizes.map {
            AdSize(it.width, it.height)
        }.toTypedArray()))
        return builder.withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
    }

    /**
     * Registers the native format; a loaded NativeAd goes to onNativeAdLoaded with this request's
     * holder and subject.
     */
    private fun addNativeAd(builder: AdLoader.Builder, adHolder: AdHolder, adObservable: Subject<AdHolder>): AdLoader.Builder {
        return builder.forNativeAd { onNativeAdLoaded(adHolder, adObservable, it) }
    }

    /**
     * Copies sponsor fields from the template onto the storyboard item in place and returns the
     * same object. Sponsored and Sponsorurlclickout are true only for the text "1", and either
     * logo uri may be null.
     */
    private fun createPromotedStoryboard(storyboardItem: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = nativeCustomTemplateAd.getText("Presentedby")?.toString()?.sanitizeAdValue()
        val sponsorUrl = nativeCustomTemplateAd.getText("SponsorURL")?.toString()?.sanitizeAdValue()
        val sponsorName = nativeCustomTemplateAd.getText("SponsorName")?.toString()?.sanitizeAdValue()
        val logoDarkModeUri = nativeCustomTemplateAd.getImage("Logo")?.uri
        val logoLightModeUri = nativeCustomTemplateAd.getImage("logolightmode")?.uri
        val sponsoredByBrand = nativeCustomTemplateAd.getText("Sponsored")?.toString()?.sanitizeAdValue() == "1"
        val sponsorUrlClickout = nativeCustomTemplateAd.getText("Sponsorurlclickout")?.toString()?.sanitizeAdValue() == "1"

        storyboardItem.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        storyboardItem.sponsoredBy = sponsorName
        storyboardItem.presentedBy = presentedBy
        storyboardItem.sponsorUrl = sponsorUrl
        storyboardItem.sponsoredItemLogoImageUrlDarkMode = logoDarkModeUri
        storyboardItem.sponsoredItemLogoImageUrlLightMode = logoLightModeUri
        storyboardItem.isSponsoredByBrand = sponsoredByBrand
        storyboardItem.sponsoredUrlClickout = sponsorUrlClickout
        return storyboardItem
    }

    /**
     * Decorates the collection item in place and returns it. The template keys differ in case from
     * the storyboard ones, such as PresentedBy here and Presentedby there.
     */
    private fun createPromotedCollection(promotedCollection: FeedItem, nativeCustomTemplateAd: NativeCustomFormatAd): FeedItem {
        val presentedBy = nativeCustomTemplateAd.getText("PresentedBy")?.toString()?.sanitizeAdValue()
        val collectionLogoImage = nativeCustomTemplateAd.getImage("logo")
        val advertiserName = nativeCustomTemplateAd.getText("advertisername")?.toString()?.sanitizeAdValue()
        val authorUserName = nativeCustomTemplateAd.getText("ProfileID")?.toString()?.sanitizeAdValue()
        val brandSafetyAd = nativeCustomTemplateAd.getText("brand_safety")?.toString() == "1"

        promotedCollection.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        promotedCollection.advertiserName = advertiserName
        promotedCollection.presentedBy = presentedBy
        promotedCollection.authorUsername = authorUserName
        promotedCollection.isBrandSafetyAd = brandSafetyAd

        // A logo becomes the group's header image, and render hints are created when the group has
        // none.
        if (collectionLogoImage != null) {
            val renderHints = promotedCollection.groupRenderHints ?: FeedItemRenderHints()
            renderHints.headerImage = Image(largeURL = collectionLogoImage.uri.toString())
            promotedCollection.groupRenderHints = renderHints
        }
        return promotedCollection
    }

    private fun forwardCollectionError(adObservable: Subject<AdHolder>, e: Throwable) {
        adObservable.onError(e)
    }

    // "_" and blank template values mean that no value is set
    private fun String.sanitizeAdValue(): String? {
        // For example, "_", "" and "  " give null, while "Shop now" is returned unchanged.
        return if (this == "_" || isBlank()) null else this
    }
}
