/*
 * Wraps an ad holder as a feed entry with the fixed VAST view type.
 */
package app.feed.item

import app.feed.item.FeedAdapter.ViewType
import flipboard.service.AdManager.AdHolder

class AdVastViewHolder(adHolder: AdHolder) : AdItemBase<AdHolder>(ViewType.AD_VAST, adHolder)
