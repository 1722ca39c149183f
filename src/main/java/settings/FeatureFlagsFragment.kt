/*
 * Builds a screen of on/off debug toggles and offers static readers for three of them.
 * onCreatePreferences points the preference manager at the "flipboard_settings" file, adds five
 * checkboxes that each default to false, and installs the screen. The companion functions read the
 * matching keys from the store returned by GlobalPrefs, with the same false default, so other code
 * can query a flag without an instance of this fragment.
 */
package settings

import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat

import flipboard.service.GlobalPrefs

class FeatureFlagsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any checkbox is attached, so every toggle reads and writes its key in this
        // named file rather than in the default one.
        preferenceManager.setSharedPreferencesName("flipboard_settings");

        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        CheckBoxPreference(context).also { preference ->
            preference.setKey("pref_key_allow_web_view_force_dark_mode")
            preference.setTitle("Allow WebView force dark mode")
            preference.setDefaultValue(false)
            preference.setIconSpaceReserved(false)
            preferenceScreen.addPreference(preference)
        }

        CheckBoxPreference(context).also { preference ->
            preference.setKey("pref_key_use_chrome_custom_tabs")
            preference.setTitle("Use Chrome Custom Tabs")
            preference.setDefaultValue(false)
            preference.setIconSpaceReserved(false)
            preferenceScreen.addPreference(preference)
        }
        CheckBoxPreference(context).also { preference ->
            preference.setKey("pref_key_always_allow_rotation")
            preference.setTitle("Always allow rotation")
            preference.setDefaultValue(false)
            preference.setIconSpaceReserved(false)
            preferenceScreen.addPreference(preference)
        }
        CheckBoxPreference(context).also { preference ->
            preference.setKey("pref_key_force_tablet_layout")
            preference.setTitle("Force tablet layout")
            preference.setDefaultValue(false)
            preference.setIconSpaceReserved(false)
            preferenceScreen.addPreference(preference)
        }
        CheckBoxPreference(context).also { preference ->
            preference.setKey("pref_key_enable_ngl_snap_scrolling")
            preference.setTitle("Enable NGL snap-scrolling")
            preference.setDefaultValue(false)
            // Runs before the new value is saved. newValue is an untyped Any?, so it is compared
            // to true rather than cast, and the toast says "enabled" only for a Boolean true.
            preference.setOnPreferenceChangeListener { preference, newValue ->
                MessageHelper.showToast(context, "NGL snap-scrolling " + if (newValue == true) "enabled" else "disabled")
                // Returning true accepts the change; returning false would leave both the stored
                // value and the box as they were.
                true
            }
            preference.setIconSpaceReserved(false)
            preferenceScreen.addPreference(preference)
        }

        setPreferenceScreen(preferenceScreen)
    }

    companion object {
        /**
         * Each reader falls back to false when the key has never been written, which matches the
         * checkbox default, so an untouched flag reads as off.
         */
        fun isAlwaysAllowRotation(): Boolean {
            return GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_always_allow_rotation", false)
        }

        fun isTabletLayoutForced(): Boolean {
            return GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_force_tablet_layout", false)
        }

        fun isNglSnapScrolling(): Boolean {
            return GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }
    }
}
