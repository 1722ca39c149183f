package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.Image
import flipboard.service.AdManager

class NativeStoryboardAdItem(adHolder: AdManager.AdHolder) :
    AdItemBase<AdManager.AdHolder>(FeedAdapter.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {

    /**
     * The item the ad refers to, falling back to the ad item itself; never null.
     */
    val refersToItem: FeedItem

    /**
     * Read once at construction; null when the ad item has no section.
     */
    val tileImage: Image? = adHolder.ad.item.section?.tileImage

    init {
        refersToItem = adHolder.ad.item.refersTo ?: adHolder.ad.item
    }

}
