package app.feed.item

interface GroupMember {
    fun isInGroup(): Boolean
}
