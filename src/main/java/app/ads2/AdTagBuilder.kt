package app.ads2

import android.content.Context
import android.net.Uri
import app.android.util.WebUtils
import app.di.AdIdProvider
import app.di.ConsentManager
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdOverrideSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import java.util.Locale
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * VAST/IMA ad tag generation helpers.
 */
object AdTagBuilder {

    private val imaVideoLog: DebugLogger = DebugLogger.getOrCreate("ima_video_helper")

    /**
     * Builds the preroll video ad tag [Uri] for a given section, feed item, and optional ad.
     *
     * Starts from the configured preroll video ad tag,
     * appends custom params (publisher, duration, section, topics, targeting from ad),
     * sets description_url from feedItem, overrides iu from [AdOverrideSettings],
     * and adds us_privacy / npa consent flags.
     *
     * @return the constructed ad tag Uri, or null if the base VAST tag is unparseable.
     */
    fun buildPrerollUri(
        section: Section,
        feedItem: FeedItem,
        ad: Ad?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
    ): Uri? {
        if (imaVideoLog.isEnabled) {
            imaVideoLog.d("Preroll video tag [before]: ${ServiceConfig.getConfig().PrerollVideoAdTag}")
        }

        // Extract VAST builder from base tag — return null if unparseable
        val vastBuilder = ServiceConfig.getConfig().PrerollVideoAdTag.toHttpUrlOrNull() ?: return null
        // The original URL stays read-only, so the query lookups below see the base tag's values
        // and not the ones this builder overwrites.
        val vastUriBuilder = vastBuilder.newBuilder()

        // Parse existing cust_params into a mutable map
        val custParams = mutableMapOf<String, String>()
        // The base cust_params are decoded once and then split into key=value pairs. Keys set
        // later in this method replace same-named base keys.
        val existingCustParams = WebUtils.urlDecodeQuietly(vastBuilder.queryParameter("cust_params"))
        if (existingCustParams != null) {
            val pairs = existingCustParams.split("&")
            for (pair in pairs) {
                // With limit 2, a value that contains '=' stays whole. Any pair without '=' is
                // dropped.
                val keyValue = pair.split("=", limit = 2)
                if (keyValue.size == 2) custParams[keyValue[0]] = keyValue[1]
            }
        }

        // Add custom metadata to cust_params
        val publisherId = feedItem.partnerID
        if (publisherId != null) {
            custParams["publisher_id"] = publisherId
        }

        // The duration is sent as a bucket label and not in seconds, for example 90 becomes "s".
        custParams["video_duration"] = durationBucket(feedItem.duration)
        custParams["section_id"] = section.remoteId
        custParams["topics"] = feedItem.getRelatedTopicTags().joinToString(",")

        // VAST ad params (only when ad is a VAST ad)
        if (ad != null && ad.isVast()) {
            // A settings override wins over the ad's own flcpm.
            val flcpm = AdOverrideSettings.flcpmOverride ?: ad.flcpm
            if (flcpm != null) {
                custParams["FLCPM"] = flcpm
            }
            val vastCdnKey = ad.item?.vastCDNKey
            if (vastCdnKey != null) {
                custParams["vastCDNKey"] = vastCdnKey
            }
        }

        // Ad targeting fields (only if ad is non-null)
        if (ad != null) {
            val flintBidder = ad.flint_bidder
            if (flintBidder != null) {
                custParams["flint_bidder"] = flintBidder
            }
            val flintAdId = ad.flint_ad_id
            if (flintAdId != null) {
                custParams["flint_ad_id"] = flintAdId
            }
        }

        // Build ad targeting params and merge into custParams
        val shouldFetchRemote = section.shouldFetchRemote()
        val isBoxer = FlipboardManager.instance.isBoxer
        val adHints = section.meta.adHints
        val dfpAdUnit = if (adHints == null) {
            null
        } else {
            DfpAdHelper.findDfpAdUnit(adHints)
        }
        val adTargetingParams = AdHelper.buildAdTargetingParams(
            shouldFetchRemote,
            isBoxer,
            0,
            true,
            dfpAdUnit,
            brandSafetyTargetingKeys,
        )

        // Targeting params are merged last, so they replace any same-named key set above.
        // Collections are comma-joined, for example [a, b] becomes "a,b". The joined string is
        // then set as one cust_params value.
        for ((key, value) in adTargetingParams.entries) {
            if (value is Collection<*>) {
                custParams[key] = value.joinToString(",")
            } else {
                custParams[key] = value.toString()
            }
        }

        // Write cust_params back to builder
        vastUriBuilder.setQueryParameter(
            "cust_params",
            custParams.entries.joinToString("&") { "${it.key}=${it.value}" },
        )

        // Description URL handling
        val existingDescriptionUrl = vastBuilder.queryParameter("description_url")
        // The description URL is replaced only when the base tag holds the literal placeholder. If
        // sourceURL is null, the placeholder stays.
        if (existingDescriptionUrl == "[placeholder]") {
            val sourceUrl = feedItem.sourceURL
            vastUriBuilder.setQueryParameter(
                "description_url",
                sourceUrl ?: existingDescriptionUrl,
            )
        }

        // Override ad unit id from settings
        val prerollAdUnitIdOverride = AdOverrideSettings.prerollAdUnitIdOverride
        // setQueryParameter replaces any iu already in the base tag.
        prerollAdUnitIdOverride?.let { id ->
            vastUriBuilder.setQueryParameter("iu", id)
        }

        // Consent params
        val usPrivacyString = ConsentManager.getUsPrivacyString()
        usPrivacyString?.let { privacy ->
            vastUriBuilder.setQueryParameter("us_privacy", privacy)
        }

        val adId = AdIdProvider.getNonPersonalizedAdsValue()
        // npa=1 is added only for a non-blank value. A null or blank value leaves npa as the base
        // tag has it.
        val resettable = adId == null || adId.isBlank()
        if (!resettable) {
            vastUriBuilder.setQueryParameter("npa", "1")
        }

        val adTagUrl = vastUriBuilder.toString()
        if (imaVideoLog.isEnabled) {
            imaVideoLog.d("Preroll video tag [after] : $adTagUrl")
        }

        // The result is turned from an OkHttp URL string into an Android Uri for the player.
        return Uri.parse(adTagUrl)
    }

    /**
     * Creates and configures an IMA SDK video ad loader.
     */
    fun createImaLoader(
        context: Context,
        adEventListener: AdEvent.AdEventListener,
        adErrorListener: AdErrorEvent.AdErrorListener,
    ): ImaAdsLoader {
        val sdkFactory = ImaSdkFactory.getInstance()
        val sdkSettings = sdkFactory.createImaSdkSettings()
        // The IMA UI language follows the device locale at the time the loader is created.
        sdkSettings.setLanguage(Locale.getDefault().language)

        val builder = ImaAdsLoader.Builder(context)
        builder.setImaSdkSettings(sdkSettings)
        builder.setAdEventListener(adEventListener)
        builder.setAdErrorListener(adErrorListener)
        return builder.build()
    }

    /**
     * Maps video duration in seconds to a human-readable bucket string
     * for IMA VAST `cust_params`.
     */
    private fun durationBucket(duration: Long): String {
        return when {
            // Examples: 420 gives "m" and 1200 gives "lf". Negative durations also give "lf",
            // because no range covers them.
            duration in 0..60 -> "xs"
            duration in 61..180 -> "s"
            duration in 181..420 -> "m"
            duration in 421..720 -> "l"
            duration in 721..1199 -> "xl"
            else -> "lf"
        }
    }
}
