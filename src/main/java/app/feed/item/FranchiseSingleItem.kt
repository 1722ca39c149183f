package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem

/** A franchise shown as its single section link. */
class FranchiseSingleItem(
    val franchiseItem: FranchiseItem<FeedItem>,
    val sectionLinkItem: SectionLinkItem<FeedItem>
) : PackageItem(FeedAdapter.ViewType.FRANCHISE_SINGLE, false, true, true)
