/*
 * Holds an account id, a display name and a map of avatar URLs that defaults to empty.
 */
package flipboard.jira.model

import serialization.JavaSerializable

class User(
        val accountId: String,
        val displayName: String,
        val avatarUrls: Map<String, String> = emptyMap()): JavaSerializable() {

    companion object {
        const val AVATAR_SIZE_PX = 48
        /**
         * With AVATAR_SIZE_PX = 48 this evaluates to "48x48", the key to look up in avatarUrls.
         */
        const val AVATAR_URL_KEY_48x48 = "$AVATAR_SIZE_PX" + "x" + "$AVATAR_SIZE_PX"
    }
}
