package app.items

import flipboard.model.FeedItem

/** How the header above a group of items reads; [useDefaultSubtitle] asks for the standard subtitle instead of [subtitle]. */
class GroupHeaderConfig(val title: String?, val subtitle: String?, val useDefaultSubtitle: Boolean)

/** The header of the group [groupItem]: its own title and subtitle, or the standard subtitle for an opt-out group that has none. */
fun groupHeaderConfig(groupItem: FeedItem): GroupHeaderConfig {
    val subtitle = groupItem.subtitle ?: groupItem.description
    return GroupHeaderConfig(groupItem.title, subtitle, subtitle == null && groupItem.optOutSectionLink != null)
}
