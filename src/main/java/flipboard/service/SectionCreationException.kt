package flipboard.service

/** Thrown when a section cannot be added to the user's home, e.g. because the home carousel limit is reached. */
class SectionCreationException(message: String) : Exception(message)
