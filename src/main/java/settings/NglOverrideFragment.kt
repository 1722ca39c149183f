/*
 * Builds a debug screen of three persisted list preferences that override experiment treatments.
 * Each list stores a string code under its key and defaults to "0". Only the first list reacts to
 * a change, by logging out and finishing the activity.
 */
package settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import experiments.NglTest
import flipboard.service.FlipboardManager

class NglOverrideFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        ListPreference(context).apply {
            key = "pref_key_ngl_experiment_725_override"
            title = "Override NGL Experiment Treatment (725)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override NGL Experiment Treatment (725)"
            // Labels and stored codes come from the values and keys of the same map, which iterate
            // in matching order, so entries[i] pairs with entryValues[i].
            entries = NglTest.overrideOptions.values.toTypedArray()
            entryValues = NglTest.overrideOptions.keys.toTypedArray()
            setDefaultValue("0")
            // The listener runs before the new value is saved; returning true lets the new code be
            // stored after logoutAndFinish has been called.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                FlipboardManager.instance.logoutAndFinish(activity)
                MessageHelper.showToast(context, "Experiment treatment override changed")
                true
            }
            isPersistent = true
            preferenceScreen.addPreference(this)
        }
        ListPreference(context).apply {
            key = "pref_key_search_more_topics_override"
            title = "Override no dynamic sections test (739)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override no dynamic sections test (739)"
            // Entries and entryValues pair by index, so choosing "Hint Only" stores "3"; the two
            // arrays must stay the same length.
            entries = arrayOf("No Override", "Hint Only", "Title change only", "Both Hint and Title change")
            entryValues = arrayOf("0", "3", "4", "5")
            setDefaultValue("0")
            isPersistent = true
            preferenceScreen.addPreference(this)
        }
        ListPreference(context).apply {
            key = "pref_key_prompt_personalize_for_you_1_1"
            title = "Override Personalize for you 1.1"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override Personalize for you 1.1"
            // Same pairing by index: "Following First" stores "3" and "More to Follow First"
            // stores "4".
            entries = arrayOf("No Override", "Following First", "More to Follow First")
            entryValues = arrayOf("0", "3", "4")
            setDefaultValue("0")
            isPersistent = true
            preferenceScreen.addPreference(this)
        }
        this.preferenceScreen = preferenceScreen
    }
}
