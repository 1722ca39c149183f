package flipboard.service

/**
 * A request holding only a user session.
 */
class UserRequest(user: UserSession2) : UserHolder(user)
