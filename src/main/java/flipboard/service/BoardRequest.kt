package flipboard.service

/**
 * A request holding a user session and a board remote ID.
 */
class BoardRequest(user: UserSession2, val boardRemoteId: String) : UserHolder(user)
