/*
 * Shows the user's push notification toggles, grouped into content and social categories from the
 * remote config. The switches have no keys, so nothing goes to shared preferences. Their initial
 * state comes from the user's push settings map, captured when the fragment is created. Each click
 * writes the new state into that same map and logs a subscribe or unsubscribe event, and onDestroy
 * saves the map back to the user only if a switch was clicked.
 */
package settings

import android.content.Context
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import app.res3.StringRes
import java.util.Locale

class PushNotificationSettingsFragment : PreferenceFragmentCompat() {

    private var changed: Boolean = false
    /**
     * May be null; every switch then starts unchecked and the puts in onSwitchToggled are skipped.
     */
    private val switchStates = FlipboardManager.instance.currentUser.pushNotificationSettings

    /**
     * Creates a category with toggle switches for the specified list of settings, if list is non-null and not empty.
     */
    private fun addSwitchCategory(screen: PreferenceScreen, titleResId: Int, settings: List<String>?) {
        if (settings != null && settings.isNotEmpty()) {
            val category = PreferenceCategory(screen.context)
            category.setTitle(titleResId)
            category.setIconSpaceReserved(false)
            screen.addPreference(category)
            for (setting in settings) {
                val switchPref = SwitchPreferenceCompat(screen.context)
                switchPref.setTitle(settingTitle(setting))
                // A setting that is missing from the map shows as off.
                val switchState = switchStates?.get(setting) ?: false
                switchPref.setChecked(switchState)
                // When this runs, the switch has already flipped, so isChecked inside the handler
                // is the new state.
                switchPref.setOnPreferenceClickListener { preference: Preference ->
                    onSwitchToggled(this, setting, switchPref, preference)
                    true
                }
                switchPref.setIconSpaceReserved(false)
                category.addPreference(switchPref)
            }
        }
    }

    /** Readable title for a push setting key such as PUSH_NOTIFICATION_SETTINGS_NEW_FOLLOWERS. */
    private fun settingTitle(setting: String): String {
        // E.g. PUSH_NOTIFICATION_SETTINGS_NEW_FOLLOWERS becomes 'new followers' and then 'New
        // followers'. A key equal to the prefix alone leaves an empty string, so the raw key is
        // used as the title instead.
        val words = setting.removePrefix("PUSH_NOTIFICATION_SETTINGS_").replace('_', ' ').toLowerCase(Locale.ROOT)
        return if (words.isEmpty()) setting else words.substring(0, 1).toUpperCase(Locale.ROOT) + words.substring(1)
    }

    private fun onSwitchToggled(fragment: PushNotificationSettingsFragment, setting: String, switchPref: SwitchPreferenceCompat, preference: Preference): Boolean {
        fragment.switchStates?.put(setting, switchPref.isChecked())
        fragment.changed = true
        // The event type is the title turned back into snake case, e.g. 'New followers' is logged
        // as new_followers.
        UsageEvent.create(if (switchPref.isChecked())
            UsageEvent.EventAction.subscribe
        else
            UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.type, switchPref.getTitle().toString().toLowerCase(Locale.ROOT).replace(" ", "_"))
                .submit()
        return true
    }

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        val ctx: Context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        // Without grouped settings in the config, no category is added and the screen is set
        // empty.
        AppSettings.getConfig().pushNotificationSettingsGrouped?.let {
            addSwitchCategory(screen, StringRes.push_notification_group_content, it.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"))
            addSwitchCategory(screen, StringRes.push_notification_group_social, it.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"))
        }
        setPreferenceScreen(screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logs an enter event each time the fragment is created.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
                .submit()
    }

    override fun onDestroy() {
        // Toggles stay in memory until the fragment is destroyed; a screen where nothing was
        // clicked writes nothing back.
        if (changed) {
            FlipboardManager.instance.currentUser.setPushNotificationSettings(switchStates)
        }
        super.onDestroy()
    }

}
