package flipboard.service

/** The signed-in (or anonymous) user; code written against the class's original name refers to [User2] by it. */
typealias User = User2
