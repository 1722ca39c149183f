package flipboard.service

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.di.AdIdProvider
import app.di.ConsentManager
import consent.DialogBuilder
import experiments.ExperimentsUtil
import app.android.util.BottomSheetUtil
import app.android.util.subscribeOnIo
import flipboard.gui.board.AdHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import gq.u_2
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import json.JsonStreamAdapter
import json.JsonUtil
import op.b0_2
import op.c_2
import op.d0_2
import op.d_2
import op.e_2
import op.w_2
import op.z_2
import app.ads2.FlipLog
import app.ads2.LocationPrompter
import app.ads2.ShareUtils
import util.VideoAdSupport
import vk.m_2

/**
 * Builds the ad clients and requests ads, ad metrics and brand safety keys.
 */
object AdService {

    private val headerInterceptor = object : w_2 {
        override fun a(chain: w_2.a_2): d0_2 {
            val builder = chain.l().k().k()
            builder.c("locale", Locale.getDefault().toString())
            val flipboardManager = FlipboardManager.instance
            builder.c("device", flipboardManager.flapClient.deviceName())
            builder.c("model", flipboardManager.flapClient.modelName())
            builder.c("udid", flipboardManager.getUdid())
            builder.c("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")

            if (advertisingId == null && advertisingIdRetries < 3) {
                var adInfo: AdvertisingIdClient.Info?
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(flipboardManager.applicationContext2)
                    if (adInfo != null) {
                        advertisingId = adInfo.getId()
                        limitAdTracking = adInfo.isLimitAdTrackingEnabled()
                    }
                } catch (e: Exception) {
                    if (FlipLog.main.isEnabled) {
                        Log.w(FlipLog.appTag, "Play Services not available", e)
                    }
                    ++advertisingIdRetries
                }
            }

            advertisingId?.let {
                if (!limitAdTracking) {
                    builder.c("advertising_id", it)
                } else {
                    builder.c("advertising_id", UUID(0, 0).toString())
                }
                builder.c("limit_ad_tracking", limitAdTracking.toString())
            }

            val url = builder.d()
            val request = chain.l().i().k(url)
            BottomSheetUtil.userAgentPair(flipboardManager.context).first?.let {
                val userAgent = ShareUtils.buildUserAgent(it)
                request.d("User-Agent", userAgent)
            }
            return chain.a(request.b())
        }
    }

    private val userInterceptor by lazy {
        object : w_2 {
            override fun a(chain: w_2.a_2): d0_2 {
                val builder = chain.l().k().k()
                builder.c("user_id", FlipboardManager.instance.currentUser.uid)
                builder.c("ver", FlipboardManager.instance.flapClient.appVersion())
                val url = builder.d()

                val request = chain.l().i().k(url).b()
                return chain.a(request)
            }
        }
    }

    private val briefingAuthInterceptor by lazy {
        object : w_2 {
            override fun a(chain: w_2.a_2): d0_2 {
                val builder = chain.l().k().k()
                builder.c("isFlipboardInstalled", "true")
                userIdProvider?.invoke()?.let {
                    builder.c("user_id", it)
                }
                builder.c("ver", "0.73")
                appVersionProvider?.invoke()?.let {
                    builder.c("app_version", it)
                }
                builder.c("user_id_type", "flipboard_briefing_access_token")
                val url = builder.d()

                val request = chain.l().i().k(url).b()
                return chain.a(request)
            }
        }
    }

    private val trackingInterceptor = object : w_2 {
        override fun a(chain: w_2.a_2): d0_2? {
            val request = chain.l()
            FlipboardManager.instance.crashInfo.trackNetworkUrl(request.k().toString())
            return chain.a(request)
        }
    }

    private val briefingClient: FlintClient by lazy {
        val syncBuilder = FlipboardManager.instance.syncManager.httpClient().F()
        // update client interceptors to add the current user token
        with(syncBuilder.J()) {
            add(headerInterceptor)
            add(briefingAuthInterceptor)
            add(trackingInterceptor)
        }
        buildRetrofit(syncBuilder.b()).e().b(FlintClient::class.java)
    }
    private val flipboardClient: FlintClient by lazy {
        val syncBuilder = FlipboardManager.instance.syncManager.httpClient().F()
        // update client interceptors to add the current user token
        with(syncBuilder.J()) {
            add(headerInterceptor)
            add(userInterceptor)
            add(trackingInterceptor)
        }
        buildRetrofit(syncBuilder.b()).e().b(FlintClient::class.java)
    }
    private val adApiClient: FlintClient by lazy {
        val syncBuilder = FlipboardManager.instance.syncManager.httpClient().F()
        buildRetrofit(syncBuilder.b(), "https://adapi.example/").e().b(FlintClient::class.java)
    }
    private val brandSafetyClient: z_2 by lazy {
        val townsquareHttpClient = FlipboardManager.instance.syncManager.httpClient().F()
        val townsquareCacheDirForAdBrandSafetyCache = FlipboardManager.instance.context.getDir("brand-safety-cache", Context.MODE_PRIVATE)
        val c = c_2(townsquareCacheDirForAdBrandSafetyCache, (10 * 1024 * 1024).toLong())
        townsquareHttpClient.c(c)
        townsquareHttpClient.b()
    }

    var userIdProvider: (() -> String?)? = null
        private set
    var appVersionProvider: (() -> String?)? = null
        private set
    private var briefingAdSupplier: (() -> m_2<FlintObject>?)? = null
    private var adEventListener: ((String, String) -> m_2<FlintObject>?)? = null
    private var adOverrideListener: ((String) -> m_2<FlintObject>?)? = null

    private var advertisingId: String? = null
    private var limitAdTracking: Boolean = false
    private var advertisingIdRetries = 0

    private fun buildRetrofit(httpClient: z_2, serverBaseUrl: String? = null): u_2.b_2 {
        val builder = u_2.b_2()
        builder.a(hq.h_2.d())
        builder.g(httpClient)

        val baseUrl = serverBaseUrl ?: DebugOverrides.getFlintBaseUrl()
        builder.c(if (baseUrl.endsWith("/")) {
            baseUrl
        } else {
            "$baseUrl/"
        })

        val mapper = JsonUtil.mapper()
        builder.b(iq.a_2.g(mapper))
        return builder
    }

    @JvmStatic
    fun fetchPromotedStream(id: CharSequence,
                            lineItemId: CharSequence?,
                            filter: CharSequence?,
                            lang: CharSequence?,
                            gateway: Int = 0
                            ): m_2<FeedItemStream> {
        return adApiClient.getAdPromote(id, lineItemId, filter, lang, gateway)
    }

    fun fetchBrandSafetyKeys(url: String): m_2<BrandSafetyKeys?> {
        val cacheControl = d_2.a_2().c(30, TimeUnit.DAYS).a()
        return subscribeOnIo(m_2.e0(brandSafetyClient.a(b0_2.a_2().c(cacheControl).j(url).b())))
                .f0 { response -> parseBrandSafetyKeys(response) }
    }

    private fun getClient(useBriefingToken: Boolean): FlintClient {
        return if (useBriefingToken) {
            briefingClient
        } else {
            flipboardClient
        }
    }

    private fun parseBrandSafetyKeys(result: e_2): BrandSafetyKeys? {
        return result.k().use { response ->
            JsonUtil.fromJson(response.b()?.b(), BrandSafetyKeys::class.java)
        }
    }

    private var overrideIndex = 0

    /**
     * Requests ads for a section from the ad server.
     *
     * @param impressionValue optional, or null
     * @param impressionEvent optional, or null
     * @param impressionTimestamp optional, the timestamp for impression
     */
    @JvmStatic
    fun fetchAds(
        sectionId: String,
        partnerId: String?,
        topicIds: List<String>?,
        pageIndex: Int,
        impressionValue: String?,
        impressionEvent: String?,
        impressionTimestamp: Long?,
        pagesSinceLastAd: Int?,
        subscriptionStatus: String?,
        rootTopic: String?,
        refresh: Boolean?,
        fromBriefing: Boolean,
        isNgl: Boolean,
        customParams: Map<String, Any?>?,
        canPlaceVideo: Boolean = true,
        adFormats: String? = null,
    ): m_2<FlintObject> {
        val override = DebugOverrides.getAdOverride()
        val overrideAdId = if (override == null) null else override.split(",").let {
            it.get(overrideIndex % it.size)
        }.apply {
            val log = AdManager.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.appTag else FlipLog.appTag + ": " + log.name, "ad override: $this")
            }
            ++overrideIndex
        }

        val orderOverride = DebugOverrides.getOrderOverride()
        val checkVideoAdSupport = if (VideoAdSupport.isVideoAdEnabled() && canPlaceVideo) {
            null
        } else {
            "never"
        }
        val requestDeviceId = FlipboardManager.instance.syncManager.deviceId()

        val ccpaString = if (ConsentManager.ccpaApplies) {
            ConsentManager.usPrivacyString
        } else {
            null
        }

        val adId = if (AdIdProvider.isAvailable()) {
            AdIdProvider.getAdvertisingIdValue()
        } else {
            null
        }

        val userLatitude = LocationPrompter.getLastLocation()?.latitude
        val userLongitude = LocationPrompter.getLastLocation()?.longitude

        adEventListener?.let {
            // don't need to watch for finish
            if (impressionValue != null && impressionEvent != null && impressionTimestamp != null) {
                it(impressionValue, impressionEvent)
            }
        }

        return briefingAdSupplier?.invoke() ?: getClient(fromBriefing).getAds(sectionId,
            partnerId,
            topicIds,
            pageIndex,
            overrideAdId,
            orderOverride,
            impressionValue,
            impressionEvent,
            impressionTimestamp,
            pagesSinceLastAd,
            subscriptionStatus,
            requestDeviceId,
            rootTopic,
            refresh,
            checkVideoAdSupport,
            ExperimentsUtil.getRunningExperimentsList(),
            isNgl,
            ccpaString,
            adFormats,
            adId,
            customParams?.let { AdHelper.toQueryString(it) },
            userLatitude,
            userLongitude,
            DialogBuilder.currentValue()).F { onAdReceived(it) }
    }

    /**
     * Requests an ad by its value; an ad from the override listener is used instead when it supplies one.
     */
    @JvmStatic
    fun fetchAdByValue(
        value: String,
        timestamp: Long,
        fromBriefing: Boolean,
    ): m_2<FlintObject> {
        adOverrideListener?.invoke(value)?.let {
            return it
        }
        return getClient(fromBriefing).getAdByValue(
            value,
            timestamp,
            ExperimentsUtil.getRunningExperimentsList()
        )
    }

    @JvmStatic
    fun fetchAdByEvent(
        value: String,
        event: String,
        timestamp: Long,
        fromBriefing: Boolean,
        reason: String?,
    ): m_2<FlintObject> {
        adEventListener?.invoke(value, event)?.let {
            return it
        }
        return getClient(fromBriefing).getAdByEvent(
            value,
            event,
            timestamp,
            reason,
            ExperimentsUtil.getRunningExperimentsList()
        )
    }

    @JvmStatic
    fun logAdMetric(
        metric: String,
        duration: Long,
        timestamp: Long,
        uniquesDisplayedCount: Int?,
        engagementCount: Int?,
        expandMode: Int?,
        fromBriefing: Boolean,
    ): m_2<FlintObject> {
        return getClient(fromBriefing).logMetric(metric,
            duration,
            timestamp,
            uniquesDisplayedCount,
            engagementCount,
            expandMode,
            ExperimentsUtil.getRunningExperimentsList()
        )
    }

    private fun onAdReceived(obj: FlintObject) {
        if (ServiceConfig.getInstance().getDebugUsers()
                .contains(FlipboardManager.instance.currentUser.uid)) {
            JsonStreamAdapter.toJsonString(obj)?.let {
                FirebaseCrashlytics.getInstance().log("Flint Ad Received - $it")
            }
        }
    }

}
