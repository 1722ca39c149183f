package flipboard.service

/**
 * Provides [UserSession2] to components within the user's lifecycle.
 */
class UserContext(user: UserSession2) : UserHolder(user)
