package app.feed.item

/** A feed row that shows an ad held by [adHolder]. */
abstract class AdItemBase<T>(
    viewType: FeedAdapter.ViewType,
    val adHolder: T,
    isFullPage: Boolean = false,
    val isFullWidth: Boolean = true,
    val isFlippable: Boolean = true
) : PackageItem(viewType, isFullPage, true, true) {

    val holder: T
        get() = adHolder

    /** How many content items were placed before this ad beyond its minimum. */
    var itemsBeforeAd: Int = 0
        private set

    fun setItemsBeforeAd(count: Int) {
        itemsBeforeAd = count
    }
}
