/*
 * Franchise card listing recommended topics, shown as RECOMMENDED_TOPICS_CARD view type.
 */
package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class RecommendedTopicsItem(
    val franchise: FranchiseItem<FeedItem>,
    private val sectionItems: List<SectionLinkItemModel>
) : PackageItem(
    FeedAdapter.ViewType.RECOMMENDED_TOPICS_CARD,
    true,
    true,
    true
)
