/*
 * Session type that passes its UserSession2 on to UserHolder and adds no behavior of its own.
 */
package flipboard.service

class UserSession(user: UserSession2) : UserHolder(user)
