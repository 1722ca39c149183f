package flipboard.gui.board

import flipboard.gui.FeedAdView
import flipboard.gui.section.item.AdTileView
import flipboard.gui.section.item.MraidItemView
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.ServiceConfig

/**
 * Cleans up references to native ad SDKs.
 */
fun AdManager.AdHolder.releaseAdViews() {
    with(view) {
        when (this) {
            is FeedAdView -> {
                destroyMraid()
            }
            is AdTileView -> {
                destroyAdView()
            }
            is MraidItemView -> {
                ad.item?.dfpNativeCustomTemplateAd?.destroy()
                refreshMraid()
            }
            else -> {
                // Any other view may hold either native ad kind, so both are destroyed; a null
                // item skips both.
                ad.item?.dfpUnifiedNativeAd?.destroy()
                ad.item?.dfpNativeCustomTemplateAd?.destroy()
            }
        }
    }
}

/** Whether this ad's item qualifies as a brand safety ad. */
fun Ad.isBrandSafeAd(): Boolean {
    // Uses the item this ad's item refers to, if any, else the item itself; with no item the ad is
    // never brand safe.
    return (item?.refersTo ?: item)?.let { item ->
        // The ad is not a DFP mediation ad.
        !isDfpMediationAd() && when {
            ad_type != "no-ad" -> when {
                // A custom template ad takes the item's own flag; other items qualify only as
                // native Adx or MRAID.
                item.dfpNativeCustomTemplateAd != null -> item.isBrandSafetyAd
                item.isNativeAdx() || item.isMraidFullBleed() || item.isMraidAdx -> true
                else -> false
            }
            else -> false
        }
    } ?: false
}

/** How many content items around an ad give its brand-safety keys. */
fun brandSafetyItemLimit(): Int = ServiceConfig.get().adBrandSafetyItemLimit
