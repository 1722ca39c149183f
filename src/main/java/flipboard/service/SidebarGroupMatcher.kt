/*
 * Predicate that is true for sidebar groups whose groupId equals the captured feed item's groupId.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup

internal class SidebarGroupMatcher(private val item: FeedItem) : Function1<SidebarGroup, Boolean> {
    override fun invoke(it: SidebarGroup) = it.groupId == item.groupId
}
