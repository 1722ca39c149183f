package flipboard.service

/**
 * Classes extending this have the responsibility of holding a User object.
 */
sealed class UserHolder(user: User2) : SectionRepositoryListener(user, null)
