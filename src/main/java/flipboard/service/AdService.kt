/*
 * Builds the ad server clients and sends ad requests, ad events, metrics and brand-safety lookups.
 * Three FlintClient instances start from copies of the sync manager's OkHttp setup. The briefing
 * and regular clients add device query parameters, an auth interceptor and URL tracking, while the
 * ad API client adds none. A separate cached OkHttp client fetches brand-safety JSON. Request
 * methods pick the briefing or regular client by their fromBriefing flag. Optional supplier and
 * listener hooks can return an Observable that replaces the network call. The header interceptor
 * fills in the advertising id state on early requests and reuses it afterwards.
 */
package flipboard.service

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.di.AdIdProvider
import app.di.ConsentManager
import consent.DialogBuilder
import app.hash.ExperimentsStore as ExperimentsUtil
import app.android.util.BottomSheetUtil
import app.android.util.subscribeOnIo
import flipboard.gui.board.AdHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import retrofit2.Retrofit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import json.JsonStreamAdapter
import json.JsonUtil
import okhttp3.Request
import okhttp3.Cache
import okhttp3.Response
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import app.ads2.FlipLog
import app.ads2.LocationPrompter
import app.ads2.ShareUtils
import flipboard.service.AdConfig as DebugOverrides
import ads.AdVideoSupport as VideoAdSupport
import io.reactivex.rxjava3.core.Observable
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the ad clients and requests ads, ad metrics and brand safety keys.
 */
object AdService {

    /**
     * Adds device and locale query parameters to every request of the briefing and regular
     * clients. For example, Android release 14 on SDK 34 gives os_version 14/34.
     */
    private val headerInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().url.newBuilder()
            builder.addQueryParameter("locale", Locale.getDefault().toString())
            val flipboardManager = FlipboardManager.instance
            builder.addQueryParameter("device", flipboardManager.flapClient.getDevice())
            builder.addQueryParameter("model", flipboardManager.flapClient.getModel())
            builder.addQueryParameter("udid", flipboardManager.udid)
            builder.addQueryParameter("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")

            // The lookup repeats on each request until an id is found or three lookups have
            // thrown. A null Info does not count as a failure, so it is tried again on the next
            // request.
            if (advertisingId == null && advertisingIdRetries < 3) {
                var adInfo: AdvertisingIdClient.Info?
                try {
                    // This is a blocking Play Services call; it works here because interceptors
                    // run on OkHttp's worker threads, not the main thread.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(flipboardManager.appContext)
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

            // Nothing is added until an id is known. When limitAdTracking is set, the real id is
            // withheld and a constant UUID is sent in its place.
            advertisingId?.let {
                if (!limitAdTracking) {
                    builder.addQueryParameter("advertising_id", it)
                } else {
                    builder.addQueryParameter("advertising_id", UUID(0, 0).toString())
                }
                builder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }

            val url = builder.build()
            val request = chain.request().newBuilder().url(url)
            // The User-Agent header is replaced only when the first value of the pair is non-null;
            // otherwise the client's default header stays.
            BottomSheetUtil.userAgentPair(flipboardManager.context).first?.let {
                val userAgent = ShareUtils.buildUserAgent(it)
                request.header("User-Agent", userAgent)
            }
            return chain.proceed(request.build())
        }
    }

    /**
     * The user id and version are read inside intercept, so each request carries the user who is
     * current when it is sent.
     */
    private val userInterceptor by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val builder = chain.request().url.newBuilder()
                builder.addQueryParameter("user_id", FlipboardManager.instance.currentUser.uid)
                builder.addQueryParameter("ver", FlipboardManager.instance.flapClient.getVersion())
                val url = builder.build()

                val request = chain.request().newBuilder().url(url).build()
                return chain.proceed(request)
            }
        }
    }

    private val briefingAuthInterceptor by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val builder = chain.request().url.newBuilder()
                builder.addQueryParameter("isFlipboardInstalled", "true")
                // user_id is sent only when userIdProvider is set and returns non-null. The other
                // parameters are always added.
                userIdProvider?.invoke()?.let {
                    builder.addQueryParameter("user_id", it)
                }
                builder.addQueryParameter("ver", "0.73")
                appVersionProvider?.invoke()?.let {
                    builder.addQueryParameter("app_version", it)
                }
                builder.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
                val url = builder.build()

                val request = chain.request().newBuilder().url(url).build()
                return chain.proceed(request)
            }
        }
    }

    /**
     * Reports each outgoing URL to the crash info. It is registered last so that the recorded URL
     * includes the query parameters added by the earlier interceptors.
     */
    private val trackingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            FlipboardManager.instance.crashInfo.trackNetworkUrl(request.url.toString())
            return chain.proceed(request)
        }
    }

    private val briefingClient: FlintClient by lazy {
        // newBuilder copies the shared client's configuration, so the interceptors added below do
        // not leak into the sync manager's own client.
        val syncBuilder = FlipboardManager.instance.syncManager.getHttpClient().newBuilder()
        // update client interceptors to add the current user token
        with(syncBuilder.interceptors()) {
            add(headerInterceptor)
            add(briefingAuthInterceptor)
            add(trackingInterceptor)
        }
        buildRetrofit(syncBuilder.build()).build().create(FlintClient::class.java)
    }
    /**
     * Same setup as briefingClient except that userInterceptor replaces briefingAuthInterceptor.
     */
    private val flipboardClient: FlintClient by lazy {
        val syncBuilder = FlipboardManager.instance.syncManager.getHttpClient().newBuilder()
        // update client interceptors to add the current user token
        with(syncBuilder.interceptors()) {
            add(headerInterceptor)
            add(userInterceptor)
            add(trackingInterceptor)
        }
        buildRetrofit(syncBuilder.build()).build().create(FlintClient::class.java)
    }
    /**
     * Uses a fixed base URL and adds no interceptors, so its requests carry no locale, device,
     * user or advertising parameters.
     */
    private val adApiClient: FlintClient by lazy {
        val syncBuilder = FlipboardManager.instance.syncManager.getHttpClient().newBuilder()
        buildRetrofit(syncBuilder.build(), "https://adapi.example/").build().create(FlintClient::class.java)
    }
    /**
     * Holds a private disk cache of 10 * 1024 * 1024 = 10485760 bytes in the app's
     * brand-safety-cache directory, which lets brand-safety responses be served from disk.
     */
    private val brandSafetyClient: OkHttpClient by lazy {
        val townsquareHttpClient = FlipboardManager.instance.syncManager.getHttpClient().newBuilder()
        val townsquareCacheDirForAdBrandSafetyCache = FlipboardManager.instance.context.getDir("brand-safety-cache", Context.MODE_PRIVATE)
        val c = Cache(townsquareCacheDirForAdBrandSafetyCache, (10 * 1024 * 1024).toLong())
        townsquareHttpClient.cache(c)
        townsquareHttpClient.build()
    }

    /**
     * Both providers stay null until assigned; until then briefing requests omit user_id and
     * app_version.
     */
    var userIdProvider: (() -> String?)? = null
        private set
    var appVersionProvider: (() -> String?)? = null
        private set
    /**
     * When set and returning non-null, its Observable is returned by fetchAds in place of the
     * server request, and it is not passed through onAdReceived.
     */
    private var briefingAdSupplier: (() -> Observable<FlintObject>?)? = null
    private var adEventListener: ((String, String) -> Observable<FlintObject>?)? = null
    private var adOverrideListener: ((String) -> Observable<FlintObject>?)? = null

    /**
     * These three fields are written by headerInterceptor and shared by every request of the
     * briefing and regular clients.
     */
    private var advertisingId: String? = null
    private var limitAdTracking: Boolean = false
    private var advertisingIdRetries = 0

    /**
     * When serverBaseUrl is null, the base URL comes from the debug overrides.
     */
    private fun buildRetrofit(httpClient: OkHttpClient, serverBaseUrl: String? = null): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        builder.client(httpClient)

        val baseUrl = serverBaseUrl ?: DebugOverrides.getFlintBaseUrl()
        // Retrofit rejects a base URL that lacks a trailing slash, so one is appended; a base
        // ending in /api becomes /api/.
        builder.baseUrl(if (baseUrl.endsWith("/")) {
            baseUrl
        } else {
            "$baseUrl/"
        })

        val mapper = JsonUtil.mapper()
        builder.addConverterFactory(GsonConverterFactory.create(mapper))
        return builder
    }

    @JvmStatic
    fun fetchPromotedStream(id: CharSequence,
                            lineItemId: CharSequence?,
                            filter: CharSequence?,
                            lang: CharSequence?,
                            gateway: Int = 0
                            ): Observable<FeedItemStream> {
        // Goes through adApiClient, so none of the device or user query parameters are attached.
        return adApiClient.getAdPromote(id, lineItemId, filter, lang, gateway)
    }

    fun fetchBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        // maxStale lets the cache answer with a response up to 30 days past its expiry before the
        // network is needed.
        val cacheControl = CacheControl.Builder().maxStale(30, TimeUnit.DAYS).build()
        // The Call is created here, but it is executed inside map, on the scheduler chosen by
        // subscribeOnIo. A failed execute reaches subscribers as an error, while an unparseable
        // body yields an empty BrandSafetyKeys.
        return Observable.just(brandSafetyClient.newCall(Request.Builder().cacheControl(cacheControl).url(url).build())).subscribeOnIo()
                .map { response -> parseBrandSafetyKeys(response) ?: BrandSafetyKeys() }
    }

    private fun getClient(useBriefingToken: Boolean): FlintClient {
        return if (useBriefingToken) {
            briefingClient
        } else {
            flipboardClient
        }
    }

    private fun parseBrandSafetyKeys(result: Call): BrandSafetyKeys? {
        // use closes the response even if parsing throws. A missing body passes null to fromJson.
        return result.execute().use { response ->
            JsonUtil.fromJson(response.body?.bytes(), BrandSafetyKeys::class.java)
        }
    }

    /**
     * Advances only when a debug ad override is set, cycling through its comma-separated ids.
     */
    private var overrideIndex = 0

    /**
     * Requests ads for a section from the ad server.
     *
     * @param impressionValue optional, or null
     * @param impressionEvent optional, or null
     * @param impressionTimestamp optional, the timestamp for impression
     */
    @JvmStatic
    @JvmOverloads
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
        usageReason: String? = null,
    ): Observable<FlintObject> {
        val override = DebugOverrides.getAdOverride()
        // Round robin: with the override a,b,c, successive calls send a, b, c, then a again. The
        // apply block runs only on this non-null branch.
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
        // The value never tells the server not to place video ads; null leaves that parameter
        // unset.
        val checkVideoAdSupport = if (VideoAdSupport.isVideoAdEnabled() && canPlaceVideo) {
            null
        } else {
            "never"
        }
        val requestDeviceId = FlipboardManager.instance.udid

        // The US privacy string is sent only when CCPA applies.
        val ccpaString = if (ConsentManager.getCcpaApplies()) {
            ConsentManager.getUsPrivacyString()
        } else {
            null
        }

        // This id comes from AdIdProvider and is separate from the advertising_id query parameter
        // added by headerInterceptor.
        val adId = if (AdIdProvider.isAvailable()) {
            AdIdProvider.getAdvertisingIdValue()
        } else {
            null
        }

        val userLatitude = LocationPrompter.lastLocation?.latitude
        val userLongitude = LocationPrompter.lastLocation?.longitude

        adEventListener?.let {
            // don't need to watch for finish
            if (impressionValue != null && impressionEvent != null && impressionTimestamp != null) {
                it(impressionValue, impressionEvent)
            }
        }

        // The doOnNext is applied only to the server call, so only ads fetched from the server
        // reach onAdReceived.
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
            customParams?.let { params -> with(AdHelper) { params.mapNotNull { (key, value) -> value?.let { key to it } }.toMap().toQueryString() } },
            userLatitude,
            userLongitude,
            DialogBuilder.currentValue(),
            usageReason).doOnNext { onAdReceived(it) }
    }

    /**
     * Requests an ad by its value; an ad from the override listener is used instead when it supplies one.
     */
    @JvmStatic
    fun fetchAdByValue(
        value: String,
        timestamp: Long,
        fromBriefing: Boolean,
    ): Observable<FlintObject> {
        // A listener that returns null falls through to the server request.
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
    ): Observable<FlintObject> {
        // The same listener is invoked by fetchAds, but only here is its returned Observable used
        // as the result.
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
    ): Observable<FlintObject> {
        // The running experiments list is attached to every metric.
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
        // Ad JSON is written to the Crashlytics log only for users in the DebugUsers list. A null
        // serialization logs nothing.
        if (ServiceConfig.getInstance().DebugUsers
                .contains(FlipboardManager.instance.currentUser.uid)) {
            JsonStreamAdapter.toJsonString(obj)?.let {
                FirebaseCrashlytics.getInstance().log("Flint Ad Received - $it")
            }
        }
    }

}
