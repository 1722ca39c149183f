package flipboard.service

/**
 * An event posted on [User2.eventBus] about a user and, optionally, one of the user's sections.
 */
open class SectionRepositoryListener(val user: User2, open val section: Section?)
