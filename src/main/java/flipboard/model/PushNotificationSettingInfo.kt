/*
 * Holds setting groups and looks up a group's settings by title key.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class PushNotificationSettingInfo: BaseFavorites() {
    var groups: List<PushNotificationSettingGroup>? = null
        private set

    /**
     * Takes the first group whose titleKey matches; gives null if groups is null or nothing
     * matches.
     */
    fun getSettingsForGroup(groupTitleKey: String): List<String>? {
        return groups?.find { it.titleKey == groupTitleKey }?.settings
    }
}
