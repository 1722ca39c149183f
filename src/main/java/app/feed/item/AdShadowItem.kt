/*
 * Wraps an ad holder as a feed item that uses the AD_SHADOW view type.
 */
package app.feed.item

import flipboard.service.AdManager

class AdShadowItem(adHolder: AdManager.AdHolder): AdItemBase<AdManager.AdHolder>(FeedAdapter.ViewType.AD_SHADOW, adHolder)
