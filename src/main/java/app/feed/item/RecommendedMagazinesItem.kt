/*
 * Franchise card listing recommended magazines, shown as RECOMMENDED_MAGAZINES_CARD view type.
 */
package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class RecommendedMagazinesItem(
    val franchise: FranchiseItem<FeedItem>,
    val sectionItems: List<SectionLinkItemModel>
) : PackageItem(
    FeedAdapter.ViewType.RECOMMENDED_MAGAZINES_CARD,
    true,
    true,
    true
)
