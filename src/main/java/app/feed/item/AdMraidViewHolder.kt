/*
 * Picks a full-page or regular MRAID view type depending on whether the ad's item is full-bleed,
 * and passes that same flag to the base class.
 */
package app.feed.item

import app.feed.item.FeedAdapter.ViewType
import flipboard.service.AdManager.AdHolder

class AdMraidViewHolder(adHolder: AdHolder) : AdItemBase<AdHolder>(viewTypeFor(adHolder), adHolder, isMraidFullBleed(adHolder)) {
    companion object {
        fun viewTypeFor(adHolder: AdHolder) =
                when {
                    isMraidFullBleed(adHolder) -> ViewType.AD_MRAID_FULL_PAGE
                    else -> ViewType.AD_MRAID
                }

        fun isMraidFullBleed(adHolder: AdHolder) = adHolder.ad.item.isMraidFullBleed()
    }
}
