package flipboard.service

/**
 * The user's session, which is the [User2] object; code of this package refers to it by this name.
 */
typealias UserSession2 = User2
