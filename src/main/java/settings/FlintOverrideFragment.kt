/*
 * Builds a debug screen of ad overrides split into two categories. The Flint rows show the ad and
 * order overrides from DebugOverrides. The GAM rows add two persisted checkboxes plus ad unit ID
 * overrides from AdOverrideSettings. Each override row shows its value, or "(No override)", as its
 * summary. A click opens the matching dialog with a callback that rereads the value into the
 * summary when the dialog calls back.
 */
package settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdOverrideSettings
import flipboard.service.AdConfig as DebugOverrides

class FlintOverrideFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Only the two GAM checkboxes persist, and they write into the shared preferences file
        // with this name.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        addFlintCategory(context, preferenceScreen)
        addGamCategory(context, preferenceScreen)
        this.preferenceScreen = preferenceScreen
    }

    private fun addFlintCategory(context: Context, preferenceScreen: PreferenceScreen) {
        // Local helpers let the first summary and the refresh after the dialog read the override
        // the same way; a null override shows "(No override)".
        fun loadAdOverride() = DebugOverrides.getAdOverride() ?: "(No override)"
        fun loadOrderOverride() = DebugOverrides.getOrderOverride() ?: "(No override)"

        // The labels let the nested apply blocks name the outer category explicitly, since a bare
        // this would mean the inner preference.
        PreferenceCategory(context).apply category@ {
            title = "Flint"
            isPersistent = false
            // The category is attached to the screen before its children are added, so it already
            // has a preference manager when they attach to it.
            preferenceScreen.addPreference(this)

            Preference(context).apply preference@ {
                title = "Ad override"
                summary = loadAdOverride()
                setOnPreferenceClickListener {
                    // Inside the callback, summary resolves to this preference, so only this row
                    // is refreshed.
                    DebugOverrides.showAdOverrideDialog(context) { summary = loadAdOverride() }
                    true
                }
                isPersistent = false
                this@category.addPreference(this@preference)
            }
            Preference(context).apply preference@ {
                title = "Order override"
                summary = loadOrderOverride()
                setOnPreferenceClickListener {
                    DebugOverrides.showOrderOverrideDialog(context) { summary = loadOrderOverride() }
                    true
                }
                isPersistent = false
                this@category.addPreference(this@preference)
            }
        }
    }

    private fun addGamCategory(context: Context, preferenceScreen: PreferenceScreen) {
        fun loadGamAdUnitId() = AdOverrideSettings.gamUnitIdOverride ?: "(No override)"
        fun loadPreRollAdUnitId() = AdOverrideSettings.prerollAdUnitIdOverride ?: "(No override)"

        PreferenceCategory(context).apply category@ {
            title = "GAM"
            isPersistent = false
            preferenceScreen.addPreference(this)

            CheckBoxPreference(context).apply preference@ {
                // The stored Boolean under this key reads false until the box is first toggled.
                key = "pref_key_enable_dfp_direct_request"
                title = "Enable GAM direct request"
                setDefaultValue(false)
                isPersistent = true
                this@category.addPreference(this@preference)
            }
            CheckBoxPreference(context).apply preference@ {
                key = "pref_key_enable_dfp_debug_menu_in_toolbar"
                title = "Enable GAM debug menu in Toolbar overflow"
                // Lets the long title wrap instead of being cut to one line.
                setSingleLineTitle(false)
                setDefaultValue(false)
                // Returning true accepts the change so the new checked state is saved; newValue ==
                // true compares the boxed Boolean, so checking the box shows "GAM debug menu
                // enabled".
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    val res: String = if (newValue == true) "enabled" else "disabled"
                    MessageHelper.showToast(context, "GAM debug menu $res")
                    true
                }
                isPersistent = true
                this@category.addPreference(this@preference)
            }
            Preference(context).apply preference@ {
                title = "GAM Ad Unit ID Override"
                summary = loadGamAdUnitId()
                setOnPreferenceClickListener {
                    AdOverrideSettings.showUnitIdOverrideDialog(context) {
                        summary = loadGamAdUnitId()
                    }
                    true
                }
                isPersistent = false
                this@category.addPreference(this@preference)
            }
            Preference(context).apply preference@ {
                title = "Pre-roll Ad Unit ID Override"
                summary = loadPreRollAdUnitId()
                setOnPreferenceClickListener {
                    AdOverrideSettings.showPrerollAdOverrideDialog(context) {
                        summary = loadPreRollAdUnitId()
                    }
                    true
                }
                isPersistent = false
                this@category.addPreference(this@preference)
            }
        }
    }
}
