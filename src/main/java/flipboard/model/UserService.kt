/*
 * Holds one user's account on a service: identity, profile, subscription level, cookies and links,
 * and it inherits from BaseFavorites. profileImageUrl is not stored. Reading it returns
 * profileImage's image value. Writing a non-blank string replaces profileImage with a new Image
 * built from that string. Writing null or a blank string clears it.
 */
package flipboard.model

import flipboard.model.BaseFavorites

data class UserService(
        val email: String? = null,
        var name: String? = null,
        val profileURL: String? = null,
        val remoteid: String?,
        var screenname: String? = null,
        val service: String? = null,
        val userid: String? = null,

        val subscriptionLevel: String?,
        val subscriptionLevelDisplayName: String?,

        var confirmedEmail: Boolean = false,
        val createdTime: Long = 0,
        val cookies: List<Cookie>?,
        var profileImage: Image? = null,
        val profileSection: FeedSection?,
        var allowedToSubscribe: Boolean = true,
        var description: String? = null,
        val links: List<WebLink>?
) : BaseFavorites() {
    var profileImageUrl: String?
        get() = profileImage?.image
        set(value) {
            profileImage = if (value != null && !value.isBlank()) {
                Image(null, value, null, null, null, null)
            } else {
                null
            }
        }
}
