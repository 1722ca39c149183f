/*
 * Declares the Flint ad server's HTTP endpoints for Retrofit. Each method becomes a GET request
 * whose arguments are sent as query values, and returns an RxJava Observable of the decoded
 * response. The ads, lookups by value or event, and metric calls decode to FlintObject; the
 * promote call decodes to a FeedItemStream.
 */
package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** Retrofit interface of the Flint ad server: ads for a section page, ads by value or event, metrics and promoted streams. */
interface FlintClient {
    /**
     * Retrofit leaves out any query parameter whose argument is null, so only section_id,
     * page_index and ngl are always sent. topicIds becomes one topic_ids parameter per list
     * element.
     */
    @GET("v1/ads")
    fun getAds(
        @Query("section_id") sectionId: String,
        @Query("partner_id") partnerId: String?,
        @Query("topic_ids") topicIds: List<String>?,
        @Query("page_index") pageIndex: Int,
        @Query("ad_override") adOverride: String?,
        @Query("order_override") orderOverride: String?,
        @Query("impression_value") impressionValue: String?,
        @Query("impression_event") impressionEvent: String?,
        @Query("impression_timestamp") impressionTimestamp: Long?,
        @Query("pages_since_last_ad") pagesSinceLastAd: Int?,
        @Query("subscription_status") subscriptionStatus: String?,
        @Query("device_id") deviceId: String?,
        @Query("root_topic") rootTopic: String?,
        @Query("refresh") refresh: Boolean?,
        @Query("check_video_ad_support") checkVideoAdSupport: String?,
        @Query("experiments") experiments: String?,
        @Query("ngl") isNgl: Boolean,
        @Query("us_privacy") usPrivacy: String?,
        @Query("ad_formats") adFormats: String?,
        @Query("ad_id") adId: String?,
        @Query("custom_params") customParams: String?,
        @Query("lat") latitude: Double?,
        @Query("lng") longitude: Double?,
        @Query("gdpr_consent") gdprConsent: String?,
        @Query("usage_reason") usageReason: String?
    ): Observable<FlintObject>

    /**
     * value and timestamp are always sent; experiments is left out when null.
     */
    @GET("v1/ads/value")
    fun getAdByValue(
        @Query("value") value: String,
        @Query("timestamp") timestamp: Long,
        @Query("experiments") experiments: String?
    ): Observable<FlintObject>

    /**
     * Like getAdByValue, but also names the event; reason and experiments are optional.
     */
    @GET("v1/ads/event")
    fun getAdByEvent(
        @Query("value") value: String,
        @Query("event") event: String,
        @Query("timestamp") timestamp: Long,
        @Query("reason") reason: String?,
        @Query("experiments") experiments: String?
    ): Observable<FlintObject>

    /**
     * Reports one metric with its duration and time; the three optional counts are sent only when
     * non-null.
     */
    @GET("v1/metric")
    fun logMetric(
        @Query("metric") metric: String,
        @Query("duration") duration: Long,
        @Query("timestamp") timestamp: Long,
        @Query("uniques_displayed") uniquesDisplayedCount: Int?,
        @Query("engagement_count") engagementCount: Int?,
        @Query("expand_mode") expandMode: Int?,
        @Query("experiments") experiments: String?
    ): Observable<FlintObject>

    /**
     * The CharSequence arguments are sent as their toString text, and gateway is always sent.
     */
    @GET("v1/promote")
    fun getAdPromote(
        @Query("id") id: CharSequence,
        @Query("line_item_id") lineItemId: CharSequence?,
        @Query("filter") filter: CharSequence?,
        @Query("lang") lang: CharSequence?,
        @Query("gateway") gateway: Int
    ): Observable<FeedItemStream>
}
