/*
 * Collects ad helpers for feeds: a report-ad flow, readers for ad insertion range and prep counts,
 * a builder of ad targeting key-values, a cached limit-ad-tracking lookup and video progress
 * metric firing. Reporting runs in order: showReportAdDialog opens an action sheet, reportAd sends
 * a flag request, onAdReported reads the response, and uploadAdInfo sends a screenshot plus the ad
 * and report body as JSON to a presigned URL. The range and prep readers let a numeric string
 * preference override app settings whenever it parses above -1. The only mutable state is the
 * cached limit-ad-tracking value and the count of failed lookups behind it. The metric firing
 * methods are synchronized on this object.
 */
package flipboard.gui.board

import flipboard.gui.board.AdReportingType as EndPage
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import app.ads.OmidManager
import app.ads.VideoAdSession
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.di.ConsentManager
import app.hash.ExperimentsStore as ExperimentHelper
import app.android.util.BottomSheetUtil
import app.android.util.getThemeDataValue
import app.android.util.observeOnIo
import app.android.util.subscribeOnIo
import app.android.util.toJsonBody
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.ScreenshotPool
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdManager
import flipboard.service.AppSettings
import flipboard.service.BriefingAdManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import json.JsonUtil as JsonStreamAdapter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import app.res3.ColorRes
import app.res3.StringRes
import events.EditionChangedEvent
import settings.DebugSettingsFragment
import app.ads2.ActionSheet
import app.ads2.CrashReporter
import app.ads2.DebugLogger
import flipboard.util.DeviceUtil
import app.ads2.DfpAdHelper
import app.ads2.FlipLog
import app.ads2.ShareUtils
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Optional
import java.util.concurrent.atomic.AtomicReference

object AdHelper {
    private val LOG: DebugLogger = DebugLogger.getOrCreate(AdHelper::class.java.simpleName)
    /**
     * Cache of the limit-ad-tracking flag; empty until a lookup succeeds, and set back to empty
     * when a lookup throws.
     */
    private var limitAdTrackingEnabled: Optional<Boolean> = Optional.empty<Boolean>()
    /**
     * Counts failed advertising-id lookups; once it reaches 3, fetchLimitAdTracking stops querying
     * and uses the cache or false.
     */
    private var mPlayServicesErrorCount: Int = 0

    val isAdReportButtonEnabled: Boolean
        get() = !AppSettings.current().disableAdReportButton

    /**
     * A null list means the tracking entry had no URLs for that event, so nothing is passed to
     * AdManager.
     */
    private fun fireTrackingUrls(trackingUrls: List<String>?) {
        if (trackingUrls != null) {
            AdManager.fireTrackingUrls(trackingUrls)
        }
    }

    /**
     * Sends up to three parts to the presigned URL: a JPEG screenshot of parentView, the ad as
     * JSON and the report body as JSON; any part that could not be built is passed as null rather
     * than stopping the upload.
     */
    private fun uploadAdInfo(s3Url: String, parentView: View, ad: FeedItem, body: AdReportingBody, adReportingType: EndPage) {
        val context = parentView.context
        var bitmapFile: RequestBody? = null
        // Reports of the irrelevant type take no screenshot, so their upload carries only the two
        // JSON parts.
        val screenshot = if (adReportingType !== EndPage.irrelevant)
            ScreenshotPool.getInstance(context, context.getThemeDataValue(ColorRes.background)).createScreenshot(parentView)
        else
            null

        var file: File? = null
        if (screenshot != null) {
            val reportedAdFile = StringBuilder(context.cacheDir.absolutePath)
            // Adds the separator only when the cache path lacks one, so "/x/cache" becomes
            // "/x/cache/report_ad_screenshot.jpg".
            if (reportedAdFile[reportedAdFile.length - 1] != '/') {
                reportedAdFile.append("/")
            }
            reportedAdFile.append("report_ad_screenshot.jpg")
            file = File(reportedAdFile.toString())
            // The file name is fixed, so the previous report's screenshot is removed before a new
            // one is written in its place.
            file!!.delete()
            try {
                file!!.createNewFile()
                ShareUtils.saveBitmapAsJpeg(screenshot.bitmap, file!!)
                ScreenshotPool.recycle(screenshot)
                // The request body streams from the file on disk, so the file has to be written
                // before the upload call is built.
                bitmapFile = file!!.asRequestBody("image/jpeg".toMediaType())
            } catch (ex: IOException) {
                CrashReporter.recordException(ex, "Failed to upload ad info to S3")
                // A failed write leaves the image part null; the JSON parts are still uploaded.
                bitmapFile = null
            }

        }
        // Serialization may return null, in which case that JSON part is sent as null.
        val adString = JsonStreamAdapter.toJson(ad)
        val adJson = if (adString == null) null else adString.toJsonBody()
        val bodyString = JsonStreamAdapter.toJson(body)
        val metadata = bodyString?.toJsonBody()
        // The result handlers only log, and on internal builds show a debug message containing the
        // URL or an error text.
        FlipboardManager.instance.flapClient.api
            .uploadAdInfo(s3Url, DeviceUtil.userAgent(), bitmapFile, adJson, metadata)
            .observeOnIo()
            .subscribeOnIo()
            .doOnNext { onAdInfoUploaded(s3Url) }
            .doOnError { ex -> onAdInfoUploadError(ex) }
            .subscribe(EditionChangedEvent())
    }

    private fun onAdInfoUploaded(s3Url: String) {
        LOG.info("Successfully uploaded ad info")
        if (FlipboardManager.instance.isInternalBuild) {
            DebugSettingsFragment.showDebugMessage(s3Url)
        }
    }

    private fun onAdInfoUploadError(t: Throwable) {
        CrashReporter.recordException(t, "Error reporting ad")
        if (FlipboardManager.instance.isInternalBuild) {
            DebugSettingsFragment.showDebugMessage("There was an error uploading the ad payload")
        }
    }

    /**
     * Builds a report body from the ad and its section, sends the flag request when both a query
     * id and a section id exist, and always shows the submitted snackbar, even when no request was
     * sent.
     */
    internal fun reportAd(activity: FlipboardActivity, parentSection: Section?,
                          ad: FeedItem, adReportingType: EndPage, contentView: View) {
        // A wrapping item describes its content through refersTo; without it the ad item itself
        // supplies title, text and image.
        val referredItem = ad.refersTo ?: ad
        val adHints = parentSection?.meta?.adHints
        // The unit id is filled only when the section has ad hints and one of them resolves to a
        // DFP unit.
        val unitId = if (adHints == null) null else DfpAdHelper.findDfpAdUnit(adHints)?.unit_id
        val title = referredItem.strippedTitle
        // Description falls back from excerpt to subtitle to caption, taking the first that is not
        // null.
        val description = referredItem.strippedExcerptText ?: (referredItem.subtitle ?: referredItem.caption)
        val dfpUnifiedNativeAd = ad.dfpUnifiedNativeAd
        // The native ad's advertiser wins over the item's advertiser name.
        val advertiser = dfpUnifiedNativeAd?.advertiser ?: ad.advertiserName
        // The mediation adapter name comes from the held ad first, then from the native ad's
        // response info.
        val mediationAdapterClassName = ad.adHolder?.ad?.mediationAdapterClassName
            ?: ad.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName
        // Prefers the item's main image and falls back to any available image when that is null.
        var imageUrl = referredItem.image?.image
        if (imageUrl == null) {
            imageUrl = referredItem.availableImage?.image
        }
        val clickValue = ad.clickValue
        val impressionValue = ad.impressionValue
        val flintAdId = ad.flintAd?.flint_ad_id
        val lineItemId = ad.flintAd?.orderId

        val reportingBody = AdReportingBody(title, description, advertiser,
            mediationAdapterClassName, imageUrl, clickValue,
            impressionValue, flintAdId, lineItemId, unitId)

        val queryId = ad.adHolder?.ad?.queryId?.toString()
        val sectionId = parentSection?.remoteId
        // True unless settings disable attachment upload; internal builds always attach.
        val attachScreenshot = !AppSettings.current().disableAdReportAttachmentUpload ||
                FlipboardManager.instance.isInternalBuild
        // The flag call needs both ids; without either, only an exception is recorded and no
        // request or upload happens.
        if (queryId != null && sectionId != null) {
            FlipboardManager.instance.flapClient.api
                .flagAd(queryId, sectionId, adReportingType.name,
                    attachScreenshot,
                    reportingBody.wrapper)
                .observeOnIo()
                .subscribeOnIo()
                .doOnNext { response ->
                    onAdReported(reportingBody, attachScreenshot,
                        contentView, ad, adReportingType, response)
                }
                .doOnError { ex -> onReportAdError(ex) }
                .subscribe(EditionChangedEvent())
        } else {
            CrashReporter.recordException(RuntimeException("No queryId To report ad with"))
        }
        ShareUtils.showSnackbarWithCallback(contentView, activity,
            StringRes.ad_report_submitted, null)
    }

    /**
     * The upload runs only when the response holds a presigned URL and the boolean passed from
     * reportAd is true.
     */
    private fun onAdReported(reportingBody: AdReportingBody, z: Boolean,
                             contentView: View, ad: FeedItem,
                             adReportingType: EndPage, response: AdReportResponse) {
        LOG.info("Successfully reported ad %s", reportingBody.toString())
        val presignedUrl = response.presignedUrl
        if (presignedUrl != null && z) {
            uploadAdInfo(presignedUrl, contentView, ad,
                reportingBody, adReportingType)
        }
    }

    private fun onReportAdError(t: Throwable) {
        CrashReporter.recordException(t, "Error reporting ad")
    }

    /**
     * Submits the exit event with success 1 only when typeSelected was set to true; closing the
     * sheet without a choice records 0.
     */
    private fun onReportDialogDismissed(exitEvent: UsageEvent, typeSelected: AtomicReference<Boolean?>,
                                        dialog: DialogInterface) {
        exitEvent.set(UsageEvent.CommonEventData.success, if (typeSelected.get() == true) 1 else 0)
        exitEvent.submit()
    }

    /**
     * Shows the report-ad action sheet with one action per report type and logs enter and exit
     * usage events for it.
     */
    fun showReportAdDialog(activity: FlipboardActivity, section: Section?, ad: FeedItem, contentView: View) {
        // The exit event is built before the sheet so that the confirm dialog and the dismiss
        // listener share the same instance.
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        val exitQueryId = ad.adHolder?.ad?.queryId
        if (exitQueryId != null) {
            exitEvent.set(UsageEvent.CommonEventData.item_id, exitQueryId)
        }
        val actionSheet = ActionSheet.create(activity)
        // handed to the confirm dialog; read back as the exit event's success flag
        val typeSelected = AtomicReference<Boolean?>(false)
        val confirmReportDialog = ConfirmReportDialog(activity, actionSheet, section, ad, contentView, exitEvent, typeSelected)
        actionSheet.addSectionTitleResId(StringRes.report_ad_title)
        // dismissOnClick is false for every report action, so tapping one does not close the sheet
        // by itself.
        actionSheet.addAction(StringRes.report_ad_deceptive, dismissOnClick = false, onActionClickListener = ReportDeceptiveAction(confirmReportDialog))
        actionSheet.addAction(StringRes.report_ad_broken, dismissOnClick = false, onActionClickListener = ReportBrokenAction(confirmReportDialog))
        actionSheet.addAction(StringRes.report_ad_irrelevant, dismissOnClick = false, onActionClickListener = ReportIrrelevantAction(confirmReportDialog))
        actionSheet.addAction(StringRes.report_ad_inappropriate, dismissOnClick = false, onActionClickListener = ReportInappropriateAction(confirmReportDialog))
        actionSheet.addAction(StringRes.report_ad_fake, dismissOnClick = false, onActionClickListener = ReportFakeAction(confirmReportDialog))
        actionSheet.setOnDismissListener { dialog -> onReportDialogDismissed(exitEvent, typeSelected, dialog) }
        actionSheet.show()
        // The enter event is submitted only after show() returns.
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.report_ad)
        val enterQueryId = ad.adHolder?.ad?.queryId
        if (enterQueryId != null) {
            enterEvent.set(UsageEvent.CommonEventData.item_id, enterQueryId)
        }
        enterEvent.submit()
    }

    @JvmStatic
    fun getInsertionRangeFlipping(): Int {
        val rangeOverrideForFlipping = GlobalPrefs.getGlobalSharedPrefs().getString(
            "pref_key_ad_insertion_range_override_flipping", "-1")?.let { Integer.parseInt(it) } ?: -1
        return if (rangeOverrideForFlipping > -1) rangeOverrideForFlipping
        else AppSettings.current().adInsertionRange.coerceAtLeast(1)

    }

    @JvmStatic
    val adInsertionRangeNgl: Int
        get() {
            val rangeOverrideForNgl = GlobalPrefs.getGlobalSharedPrefs().getString(
                "pref_key_ad_insertion_range_override_ngl", "-1")?.let { Integer.parseInt(it) } ?: -1
            return if (rangeOverrideForNgl > -1) rangeOverrideForNgl
            else AppSettings.current().adInsertionRangeNGL.coerceAtLeast(1)

        }

    @JvmStatic
    val adPrepFlipping: Int
        get() {
            val prepOverrideForFlipping = GlobalPrefs.getGlobalSharedPrefs().getString(
                "pref_key_ad_prep_override_flipping", "-1")?.let { Integer.parseInt(it) } ?: -1
            return if (prepOverrideForFlipping > -1) prepOverrideForFlipping
            else AppSettings.current().adPrep

        }

    /**
     * Same override rule as adPrepFlipping, reading the scrolling preference key and setting, also
     * unclamped.
     */
    fun getAdPrepNgl(): Int {
        val prepOverrideForNgl = GlobalPrefs.getGlobalSharedPrefs().getString(
            "pref_key_ad_prep_override_ngl", "-1")?.let { Integer.parseInt(it) } ?: -1
        return if (prepOverrideForNgl > -1) prepOverrideForNgl
        else AppSettings.current().adPrepNGL

    }

    @JvmStatic
    fun buildAdTargetingParams(isScrolling: Boolean, fromBriefing: Boolean,
                               adPosition: Int, canPlaceVideoAd: Boolean, adUnit: AdUnit?,
                               brandSafetyTargetingKeys: BrandSafetyTargetingKeys?): Map<String, Any> {
        // toMutableMap copies the unit's key-values, so keys set below overwrite same-named
        // entries in the copy, never in adUnit.kvs.
        val params: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: LinkedHashMap()
        params["ngl"] = if (isScrolling) "1" else "0"
        params["ad_position"] = adPosition
        // Autoplay is "1" only when video ads are enabled, the device allows autoplay and the
        // caller says a video ad can be placed.
        val autoplayVideoOk = BriefingAdManager.isVideoAdEnabled() && DeviceUtil.isVideoAutoplayAllowed() && canPlaceVideoAd
        params["autoplay_video_ok"] = if (autoplayVideoOk) "1" else "0"
        if (isBrandSafetyEnabled(fromBriefing)) {
            params["brand_safety"] = "1"
        }

        // Each list key is added only when its list is non-empty, so an empty tag list leaves
        // "brand_safety_tags" out entirely.
        if (brandSafetyTargetingKeys != null) {
            if (!brandSafetyTargetingKeys.tags.isEmpty()) {
                params["brand_safety_tags"] = brandSafetyTargetingKeys.tags
            }
            if (!brandSafetyTargetingKeys.keywords.isEmpty()) {
                params["keywords"] = brandSafetyTargetingKeys.keywords
            }
            if (!brandSafetyTargetingKeys.adjacentTopics.isEmpty()) {
                params["adjacent_topics"] = brandSafetyTargetingKeys.adjacentTopics
            }
            if (!brandSafetyTargetingKeys.contentUrls.isEmpty()) {
                params["content_urls"] = brandSafetyTargetingKeys.contentUrls
            }
        }
        params["connection"] = FlipboardManager.instance.syncManager.connectionType()

        val abt = ExperimentHelper.activeExperiments()
        params["experiments"] = abt

        if (BottomSheetUtil.isBundleInstalled(FlipboardManager.instance.context)) {
            params["bundle_status"] = "1"
        }

        val installPromotionId: String?
        installPromotionId = if ("play-store" == "galaxy-store")
            "galaxystore"
        else GlobalPrefs.getGlobalNoBackupSharedPrefs().getString("install_promotion_id", null)
        if (installPromotionId != null) {
            params["promotion"] = installPromotionId
        }

        // The privacy string is added only when the consent manager returns one.
        val uspString = ConsentManager.getUsPrivacyString()
        if (uspString != null) {
            params["us_privacy"] = uspString
        }

        if (brandSafetyTargetingKeys != null) {
            val contentUrl = brandSafetyTargetingKeys.firstContentUrl
            if (contentUrl != null) {

                params["turl"] = contentUrl
            }
            val isFirstItemClean = brandSafetyTargetingKeys.isFirstUrlClean
            // A null flag leaves the key out; true maps to "1" and false to "0".
            if (isFirstItemClean != null) {
                params["isFirstAdjacentItemClean"] = if (isFirstItemClean!!) "1" else "0"
            }
        }

        return params
    }

    /**
     * Queries the advertising id client only when nothing is cached and fewer than three lookups
     * have failed; that call blocks, so it must run off the main thread. Any exception counts as a
     * failure and returns false. Example: after three failed lookups every call returns the cached
     * value or false without querying.
     */
    private fun fetchLimitAdTracking(context: Context, advertisingId: Optional<Boolean>): Boolean {
        var limitAdTracking: Boolean
        if (!advertisingId.isPresent && mPlayServicesErrorCount < 3) {
            try {
                limitAdTracking = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    .isLimitAdTrackingEnabled
                limitAdTrackingEnabled = Optional.of(limitAdTracking)
            } catch (e: Exception) {
                mPlayServicesErrorCount++
                if (FlipLog.main.isEnabled) {
                    Log.d(FlipLog.tag, "Play Services not available")
                }
                limitAdTrackingEnabled = Optional.empty<Boolean>()
                return false
            }

        } else {
            // A cached value is returned as is; an empty cache after the failure limit gives
            // false.
            limitAdTracking = advertisingId.orElse(false)
        }
        return limitAdTracking
    }

    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean = false): Boolean {
        val isLocaleUS = Locale.getDefault().language == Locale.US.language && Locale.getDefault().country == Locale.US.country
        if (FlipboardManager.instance.isTabletDevice || fromBriefing || !isLocaleUS) {
            return false
        }
        val brandSafetyConfig = ServiceConfig.current()
        return isVersionAtLeast(brandSafetyConfig.adBrandSafetyMinAppVersion, fromBriefing)
    }

    /**
     * A missing version string in the config always gives false.
     */
    fun isVersionAtLeast(checkVersion: String?, fromBriefing: Boolean): Boolean {
        if (checkVersion == null) {
            return false
        }
        val minVersion = if (fromBriefing) "3.3.8" else "4.2.97"
        return FlipboardManager.instance.parseVersion(checkVersion) <=
                FlipboardManager.instance.parseVersion(minVersion)
    }

    /**
     * Joins entries as key=value with "&" in map order, using each value's toString as is: {ngl=1,
     * ad_position=3} gives "ngl=1&ad_position=3".
     */
    fun Map<String, Any>.toQueryString(): String {
        return entries.joinToString("&") { "${it.key}=${it.value}" }

    }

    /**
     * Observable.just captures the cache value when this method is called; the lookup itself runs
     * on subscription, on whatever scheduler the subscriber picks.
     */
    fun limitAdTrackingObservable(context: Context): Observable<Boolean> =
        Observable.just(limitAdTrackingEnabled).map<Boolean> { advertisingId -> fetchLimitAdTracking(context, advertisingId) }

    @Synchronized
    fun fireTapToExpandMetrics(metrics: AdMetricValues?, ad: Ad?, videoAdSession: VideoAdSession? = null,
                               trackings: List<Tracking>? = null, isPersistentVideoAd: Boolean) {
        AdManager.logBasicAdMetric(metrics?.tap_to_expand, ad, true, isPersistentVideoAd)
        videoAdSession?.expandPlayer()
        var trackingFullScreen: List<String>? = null
        trackings?.let {
            val temp = it.firstOrNull { tr -> tr.fullscreen != null }
            if (temp != null) {
                trackingFullScreen = temp.fullscreen
            }
        }
        fireTrackingUrls(trackingFullScreen)
    }

    @JvmStatic
    @Synchronized
    fun fireRewindMetrics(metrics: AdMetricValues?, ad: Ad?, isPersistentVideoAd: Boolean) {
        AdManager.logBasicAdMetric(metrics?.rewind, ad, true, isPersistentVideoAd)
    }

    @JvmStatic
    @Synchronized
    fun firePauseMetrics(metrics: AdMetricValues?, ad: Ad?, trackings: List<Tracking>?, isPersistentAd: Boolean) {
        AdManager.logBasicAdMetric(metrics?.pause, ad, true, isPersistentAd)
        var urls: List<String>? = null
        trackings?.let {
            val temp = it.firstOrNull { tr -> tr.pause != null }
            if (temp != null) {
                urls = temp.pause
            }
        }
        fireTrackingUrls(urls)
    }

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun fireVideoProgressMetrics(feedItem: FeedItem? = null,
                                 percentage: Int, metrics: AdMetricValues?, videoAdSession: VideoAdSession? = null,
                                 currentPos: Float = 0.0f, context: Context? = null, trackings: List<Tracking>?,
                                 firedQuartileMetrics: BooleanArray, isInNgl: Boolean, isRemovedFromList: Boolean,
                                 isPersistentAd: Boolean = false) {

        // Integer division maps 0..24 to 0, 25..49 to 1, 50..74 to 2, 75..99 to 3 and exactly 100
        // to 4.
        val index = percentage / 25

        // An out-of-range percentage is only recorded as an exception; no flags change and nothing
        // fires.
        if (percentage !in 0..100) CrashReporter.recordException(IllegalStateException("""Position percentage is wrong $percentage"""))

        else {
            // walks back from the current quartile and stops at the first one already fired
            val shouldFireTrackings = (index downTo 0).takeWhile { !firedQuartileMetrics[it] }

            // Quartiles fire in descending order: with flags [true, false, false, false, false]
            // and percentage 60, index is 2, the list is [2, 1], so midpoint fires before first
            // quartile and quartile 0 is skipped.
            for (ordinal in shouldFireTrackings) {
                // With null metrics no flag is set, so the same quartiles are tried again on the
                // next call.
                if (metrics != null) {
                    // The flag is set before logging, so a quartile is marked fired even when
                    // trackings is null below.
                    firedQuartileMetrics[ordinal] = true
                    AdManager.logAdMetric(metrics.getImpressionForPosition(ordinal), null, false, isInNgl, isRemovedFromList)
                    // Without trackings only the metric is logged; URLs, session calls and
                    // analytics events for that quartile are skipped and will not be retried,
                    // since its flag is already set.
                    if (trackings == null) continue
                    when (ordinal) {
                        0 -> {
                            fireTrackingUrls(trackings.firstOrNull { tr -> tr.start != null }?.start)
                            // Without a context the session is started at volume 0.
                            val deviceVolume = if (context != null) OmidManager.getDeviceVolume(context) else 0.0f
                            val volume = deviceVolume
                            FlipboardManager.instance
                                    .runOnMainOrPost { videoAdSession?.startVideo(currentPos, volume) }

                            if (feedItem != null) {
                                val flintAd = feedItem.flintAd
                                if (flintAd != null) {
                                    // Combines the flint ad's impression URLs with any VAST
                                    // impression URLs into one list for a single impression log.
                                    val adUrls = arrayListOf<String>()
                                    val flintUrls = flintAd.impression_tracking_urls
                                    flintUrls?.let { adUrls.addAll(flintUrls) }
                                    val vastUrls = feedItem.vast?.Ad?.Impression
                                    vastUrls?.let { adUrls.addAll(vastUrls) }
                                    AdManager.logImpressionNow(flintAd.impressionValue, AdManager.AdEventType.IMPRESSION, adUrls, isRemovedFromList, flintAd, null)
                                    FlipboardManager.instance.runOnMainOrPost { videoAdSession?.recordImpression() }
                                }
                            }
                            if (isPersistentAd) {
                                FlipboardManager.instance.firebaseAnalytics.logEvent("see_persistent_video_ad", null)
                            }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_0", null)
                        }
                        1 -> {
                            // Each quartile fires the matching URLs of the first tracking entry
                            // that has them, notifies the video session through runOnMainOrPost,
                            // then logs the matching playback analytics event.
                            fireTrackingUrls(trackings.firstOrNull { tr -> tr.firstQuartile != null }?.firstQuartile)
                            FlipboardManager.instance
                                    .runOnMainOrPost { videoAdSession?.firstQuartile() }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_25", null)
                        }
                        2 -> {
                            fireTrackingUrls(trackings.firstOrNull { tr -> tr.midpoint != null }?.midpoint)
                            FlipboardManager.instance
                                    .runOnMainOrPost { videoAdSession?.midpoint() }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_50", null)
                        }
                        3 -> {
                            fireTrackingUrls(trackings.firstOrNull { tr -> tr.thirdQuartile != null }?.thirdQuartile)
                            FlipboardManager.instance
                                .runOnMainOrPost { videoAdSession?.thirdQuartile() }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_75", null)
                        }
                        4 -> {
                            // Completion also logs a separate analytics event for persistent ads,
                            // paired with the one logged at start.
                            fireTrackingUrls(trackings.firstOrNull { tr -> tr.complete != null }?.complete)
                            FlipboardManager.instance
                                    .runOnMainOrPost { videoAdSession?.complete() }
                            FlipboardManager.instance.firebaseAnalytics.logEvent("playback_percent_100", null)
                            if (isPersistentAd) {
                                FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_completed", null)
                            }
                        }
                        else -> continue

                    }
                }
            }
        }
    }
}
