package flipboard.service

/**
 * A request holding a section and a user session.
 */
class SectionRefreshRequest(user: UserSession2, section: Section) : SectionRequest(user, section)
