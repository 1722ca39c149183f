package flipboard.service

/**
 * A request holding only a user.
 */
class UserOnlyRequest(user: UserSession2) : UserHolder(user)
