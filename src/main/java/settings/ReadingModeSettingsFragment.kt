/*
 * Offers two reading modes, Flip and Scroll, backed by NglExperiment's opt-in flag: opted in means
 * Scroll, otherwise Flip. Clicking a choice unchecks the previously checked preference through a
 * shared Ref, sets the flag and submits a usage event. The companion gives other code the current
 * mode's display-name resource without building the screen.
 */
package settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import ki.NglExperiment
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import androidx.preference.CheckBoxPreference
import flipboard.app.R

class ReadingModeSettingsFragment: PreferenceFragmentCompat() {

    private enum class ReadingMode(
        val displayNameResId: Int,
    ) {
        Flip(R.string.reading_mode_flip),
        Scroll(R.string.reading_mode_scroll)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val isNglOptedIn = NglExperiment.isOptedIn()
        val currentOptedInMode = if (isNglOptedIn) ReadingMode.Scroll else ReadingMode.Flip
        // Always filled during the loop, because exactly one of the two modes equals
        // currentOptedInMode.
        var currentCheckedPreference = Ref.ObjectRef<Preference>()

        for (mode in ReadingMode.values()) {
            val preference = RadioButtonPreference(context).apply {
                setTitle(mode.displayNameResId)
                isChecked = mode == currentOptedInMode
                if (isChecked) {
                    currentCheckedPreference.element = this
                }
            }

            preference.setOnPreferenceClickListener { btn ->
                if (currentCheckedPreference.element != preference) {
                    (currentCheckedPreference.element as CheckBoxPreference?)?.isChecked = false
                    currentCheckedPreference.element = preference
                }

                // Runs on every click, even when the current mode is picked again, so the flag is
                // rewritten and an event is submitted each time.
                val doOptIn = mode == ReadingMode.Scroll
                NglExperiment.setOptedIn(doOptIn)

                // Choosing Scroll sends toggle_on and choosing Flip sends toggle_off. Both are
                // typed ngl_opt_in_settings.
                UsageEvent.create(
                    if (doOptIn) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off,
                    UsageEvent.EventCategory.general
                ).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                    this.submit(true)
                }
                true
            }
            preference.setIconSpaceReserved(false)

            screen.addPreference(preference)
        }

        preferenceScreen = screen
    }

    companion object {
        fun currentDisplayNameResId(): Int {
            // Uses the same flag-to-mode mapping as onCreatePreferences: opted in gives Scroll's
            // name, otherwise Flip's.
            return if (NglExperiment.isOptedIn()) ReadingMode.Scroll.displayNameResId else ReadingMode.Flip.displayNameResId
        }
    }
}
