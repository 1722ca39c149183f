package app.feed.item

import flipboard.service.AdManager

/**
 * Ad item shown with the no-ad view type.
 *
 * @param adHolder ad wrapper
 */
class AdItemViewHolder2(adHolder: AdManager.AdHolder)
    : AdItemBase<AdManager.AdHolder>(FeedAdapter.ViewType.AD_NO_AD, adHolder, isFullWidth = false, isFlippable = false)
