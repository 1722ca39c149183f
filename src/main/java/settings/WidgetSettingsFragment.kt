/*
 * Builds a screen of radio-style preferences, one per widget update interval, with the current
 * interval checked. Clicking one saves it with setUpdateInterval and unchecks the one checked
 * before. The click listeners share that choice through currentChecked.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import flipboard.widget.FlipboardWidgetManager

/** Lets the user pick how often the home screen widgets refresh their stories. */
class WidgetSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val current = FlipboardWidgetManager.getUpdateInterval()

        // Stays null when no interval matches the current one, so the first click has nothing to
        // uncheck.
        var currentChecked: CheckBoxPreference? = null
        FlipboardWidgetManager.Companion.UpdateInterval.values().forEach { interval ->
            val itemPreference = RadioButtonPreference(context)
            itemPreference.setTitle(interval.displayNameResId)
            itemPreference.isChecked = interval == current
            if (itemPreference.isChecked) {
                currentChecked = itemPreference
            }
            itemPreference.setOnPreferenceClickListener {
                // Clicking the item that is already checked skips the swap but still saves the
                // interval again.
                if (currentChecked != itemPreference) {
                    currentChecked?.isChecked = false
                    currentChecked = itemPreference
                }
                FlipboardWidgetManager.setUpdateInterval(interval)
                true
            }
            itemPreference.isIconSpaceReserved = false
            screen.addPreference(itemPreference)
        }

        preferenceScreen = screen
    }
}
