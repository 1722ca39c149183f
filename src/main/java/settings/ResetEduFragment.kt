/*
 * Builds a debug screen of buttons, each of which clears a stored flag tied to an education prompt
 * or hint. Three buttons remove keys from GlobalPrefs' shared preferences, and two mark a
 * UserCommSeenStore entry as unseen. None of the buttons persists anything of its own.
 */
package settings

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.service.GlobalPrefs
import app.ads2.UserCommSeenStore

class ResetEduFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Unlike the last three buttons, the first two give no on-screen confirmation.
        Preference(context).apply {
            title = "Reset Reader View Edu state"
            setOnPreferenceClickListener {
                // The edit extension applies the removal asynchronously by default, and removing
                // an absent key has no effect, so repeated clicks change nothing further.
                GlobalPrefs.getGlobalSharedPrefs().edit {
                    remove("reader_view_visited")
                }
                true
            }
            isPersistent = false
            preferenceScreen.addPreference(this)
        }

        Preference(context).apply {
            title = "Reset Paywall Indicator hint state"
            setOnPreferenceClickListener {
                GlobalPrefs.getGlobalSharedPrefs().edit {
                    remove("pref_key_auto_show_paywall_indicator_hint")
                }
                true
            }
            isPersistent = false
            preferenceScreen.addPreference(this)
        }

        Preference(context).apply {
            title = "Reset View History EDU"
            setOnPreferenceClickListener {
                GlobalPrefs.getGlobalSharedPrefs().edit {
                    // Both keys are removed in one edit, so they are cleared together.
                    remove("view_history_edu_seen")
                    remove("view_history_home_edu_seen")
                }
                // view is null once the fragment's view is destroyed; the reset still happens
                // then, but no Snackbar is shown.
                view?.let { view ->
                    Snackbar.make(view, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show()
                }
                true
            }
            isPersistent = false
            preferenceScreen.addPreference(this)
        }

        Preference(context).apply {
            title = "Reset Personalize EDU"
            setOnPreferenceClickListener {
                // Passing false marks the entry unseen through the store instead of removing a
                // preference key directly.
                UserCommSeenStore.setSeen("personalize_for_you", false)
                view?.let { view ->
                    Snackbar.make(view, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show()
                }
                true
            }
            isPersistent = false
            preferenceScreen.addPreference(this)
        }

        Preference(context).apply {
            title = "Reset Search more Topics prompt"
            setOnPreferenceClickListener {
                UserCommSeenStore.setSeen("search_more_topics_tooltip", false)
                view?.let { view ->
                    Snackbar.make(view, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show()
                }
                true
            }
            isPersistent = false
            preferenceScreen.addPreference(this)
        }

        this.preferenceScreen = preferenceScreen
    }
}
