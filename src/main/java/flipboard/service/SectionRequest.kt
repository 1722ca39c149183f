package flipboard.service

/**
 * A request holding a section and a user session.
 */
open class SectionRequest(user: UserSession2, val section: Section) : UserHolder(user)
