package flipboard.service

/**
 * A request holding a section and a user session.
 */
class SectionActionRequest(user: UserSession2, section: Section) : SectionRequest(user, section)
