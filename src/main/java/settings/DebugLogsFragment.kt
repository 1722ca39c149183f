/*
 * Builds a settings screen in code with one checkbox for each name in DebugLogger.loggerNames.
 * Each checkbox shows that logger's enabled state and toggles it. The checkboxes don't persist, so
 * the logger holds the state and the screen reads it again each time it is built.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.DebugLogger

/** Lists every debug logger with a checkbox that turns its logging on or off. */
class DebugLogsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        for (name in DebugLogger.loggerNames) {
            val logger = DebugLogger.get(name)
            CheckBoxPreference(context).also { preference ->
                preference.isPersistent = false
                preference.title = name
                preference.isChecked = logger.isEnabled
                // Returning true accepts the change, so the box flips. newValue == true treats any
                // value other than Boolean true as off.
                preference.setOnPreferenceChangeListener { _, newValue ->
                    logger.setEnabled(newValue == true)
                    true
                }
                preference.setIconSpaceReserved(false)
                screen.addPreference(preference)
            }
        }

        preferenceScreen = screen
    }
}
