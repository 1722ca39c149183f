/*
 * Carries only the user session, which is passed to UserHolder.
 */
package flipboard.service

internal class UserRefreshTask(user: UserSession2) : UserHolder(user)
