/*
 * Makes a franchise's see-more row an always-grouped item that starts collapsed, and only this
 * class can change its expanded flag.
 */
package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class SeeMorePackageItem(val franchiseItem: FranchiseItem<FeedItem>) :
    PackageItem(FeedAdapter.ViewType.SEE_MORE, false, true, true), GroupMember, ExpandableItem {
    override val isInGroup: Boolean = true
    override var isExpanded: Boolean = false
        private set
}
