/*
 * Wraps a User2 as a UserHolder, adding no members of its own.
 */
package flipboard.service

class UserPreferencesScope(user: User2) : UserHolder(user)
