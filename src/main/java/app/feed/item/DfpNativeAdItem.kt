/*
 * Feed entry for a constructed native DFP ad, holding its ad holder.
 */
package app.feed.item

import flipboard.service.AdManager

class DfpNativeAdItem(adHolder: AdManager.AdHolder) :
    AdItemBase<AdManager.AdHolder>(FeedAdapter.ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
