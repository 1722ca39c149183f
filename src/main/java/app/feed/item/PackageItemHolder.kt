package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/** A feed row that shows a single content [item]. */
abstract class PackageItemHolder<T : ValidItem<FeedItem>>(
    viewType: FeedAdapter.ViewType,
    val item: T,
    override val isInGroup: Boolean,
    isFullPage: Boolean = false
) : PackageItem(viewType, isFullPage, true, true), GroupMember, SelectableItem, AdSafeMarker, BrandSafetyCandidate {

    override var brandSafetyChecked = false

    /** A brand safety ad goes only next to the rows whose keys it was asked for (FeedAdapter.buildBrandSafetyConfig marks them). */
    override fun isWithinAdInsertionRange(): Boolean = brandSafetyChecked

    private var selectedState = false

    override fun isSelected(): Boolean = selectedState

    override fun setSelected(selected: Boolean) {
        selectedState = selected
    }
}
