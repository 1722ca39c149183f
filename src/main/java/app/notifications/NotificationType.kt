package app.notifications

/** Kind of a notification item in the notifications feed. */
enum class NotificationType {
    TYPE_FOLLOW,
    TYPE_ADD,
    TYPE_ACCEPTED_YOUR_INVITE,
    MILESTONE,
    STATS
}
