/*
 * Builds a settings screen with one radio-style preference per ActionDialog.Mode, skipping modes
 * flagged requiresApi29 on devices below API 29. The preference for the current ActionDialog.mode
 * starts checked and is held in a shared Ref. Each click listener unchecks the held preference,
 * holds itself instead, and writes its mode to ActionDialog.mode.
 */
package settings

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import kotlin.jvm.internal.Ref
import flipboard.util.DarkModeHelper as ActionDialog

class DarkModeSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val currentOptedInMode = ActionDialog.mode
        // Shared by every click listener. It stays empty if the current mode was skipped or
        // matches no mode, so the first click has nothing to uncheck.
        var currentCheckedPreference = Ref.ObjectRef<Preference>()

        for (mode in ActionDialog.Mode.values()) {
            // Skip modes that require Android 10 (API 29) on older devices
            if (mode.requiresApi29 && Build.VERSION.SDK_INT < 29) {
                continue
            }
            val preference = RadioButtonPreference(context).apply {
                setTitle(mode.displayName)
                isChecked = mode == currentOptedInMode
                if (isChecked) {
                    currentCheckedPreference.element = this
                }
            }

            preference.setOnPreferenceClickListener {
                // Clicking the preference that is already held skips the uncheck step.
                if (currentCheckedPreference.element != preference) {
                    val radioButtonPreference = (currentCheckedPreference.element as CheckBoxPreference?)
                    radioButtonPreference?.isChecked = false
                    currentCheckedPreference.element = preference
                }

                val actionDialog = ActionDialog

                // Assigns only when the mode changes, so picking the current mode again writes
                // nothing.
                if (actionDialog.mode != mode) {
                    actionDialog.mode = mode
                }

                true
            }
            preference.setIconSpaceReserved(false)

            screen.addPreference(preference)
        }

        preferenceScreen = screen
    }
}
