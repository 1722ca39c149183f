/*
 * Carries only the user session, which is passed to UserHolder.
 */
package flipboard.service

class UserSyncTask(user: UserSession2) : UserHolder(user)
