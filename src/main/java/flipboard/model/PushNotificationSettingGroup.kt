/*
 * Group of push notification setting names with a title key; both start null and have private
 * setters, so other code only reads them.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class PushNotificationSettingGroup: BaseFavorites() {
    var settings: List<String>? = null
        private set

    var titleKey: String? = null
        private set

    /**
     * Values titleKey is compared against for the content and social groups.
     */
    companion object {
        const val TITLE_KEY_CONTENT = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"
        const val TITLE_KEY_SOCIAL = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"
    }
}
