/*
 * Carries a user session and whether titles changed, which defaults to false.
 */
package flipboard.service

internal class TitlesUpdateTask(user: UserSession2, val titlesChanged: Boolean = false) : UserHolder(user) {
    constructor(user: UserSession2) : this(user, false)
}
