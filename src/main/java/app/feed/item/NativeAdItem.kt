/*
 * Wraps an ad holder as a feed row for constructed native ads.
 */
package app.feed.item

import flipboard.service.AdManager

class NativeAdItem(adHolder: AdManager.AdHolder) :
    AdItemBase<AdManager.AdHolder>(FeedAdapter.ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
