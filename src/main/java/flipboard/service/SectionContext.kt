package flipboard.service

/**
 * Provides [UserSession2] and the selected [Section] to components within a user lifecycle.
 * See [UserContext] for more details.
 */
class SectionContext(user: UserSession2, override val section: Section) : UserHolder(user)
