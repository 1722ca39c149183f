/*
 * Takes the title and subtitle from the header config, and the title falls back to the franchise
 * item's own title when the config gives none. The row always counts as part of a group.
 */
package app.feed.item

import app.items.GroupHeaderConfig
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/** The header row above the items of the group [item]. */
class GroupHeaderItem(
    val item: FranchiseItem<FeedItem>,
    config: GroupHeaderConfig
) : PackageItem(FeedAdapter.ViewType.GROUP_HEADER, false, true, false), GroupMember {
    val title: String? = config.title ?: item.title
    val subtitle: String? = config.subtitle
    val useDefaultSubtitle: Boolean = config.useDefaultSubtitle
    override val isInGroup: Boolean = true
}
