/*
 * Carries a user session and an optional magazine remote id.
 */
package flipboard.service

internal class MagazineTask @JvmOverloads constructor(user: UserSession2, val magazineRemoteId: String? = null) : UserHolder(user)
