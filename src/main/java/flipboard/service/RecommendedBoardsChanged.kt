package flipboard.service

/** Posted on the user's event bus when the recommended boards were cleared and must be loaded again. */
class RecommendedBoardsChanged(user: User2) : UserHolder(user)
