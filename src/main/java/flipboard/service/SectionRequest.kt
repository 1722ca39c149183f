package flipboard.service

/**
 * A request holding a section and a user session.
 */
open class SectionRequest(user: UserSession2, override val section: Section) : UserHolder(user)
