/*
 * Exposes whether an item is shown as part of a group.
 */
package app.feed.item

interface GroupMember {
    val isInGroup: Boolean
}
