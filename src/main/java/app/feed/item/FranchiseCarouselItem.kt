/*
 * Describes a franchise carousel as a non-full-page package item with top and bottom dividers,
 * carrying its item list, title and text.
 */
package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseCarouselItem(
        franchiseItem: FranchiseItem<FeedItem>,
        override val items: List<ValidItem<FeedItem>>
) : PackageItem(FeedAdapter.ViewType.FRANCHISE_CAROUSEL, isFullPage = false, allowShowTopDivider = true, allowShowBottomDivider = true), ItemListProvider {
    /**
     * Title and text come from the franchise's customizations and are null when the customizer or
     * its customizations are absent.
     */
    val title: String? = franchiseItem.core.legacyItem.customizer?.customizations?.title
    val text: String? = franchiseItem.core.legacyItem.customizer?.customizations?.text
}
