/*
 * Builds the top-level settings screen from two untitled categories: a main section, then a reset
 * section with a sign-out entry. The main section links to the notification, preference and
 * appearance pages and adds a personalized-ads switch. Sign-out opens a confirmation dialog whose
 * positive button calls FlipboardManager.logoutAndRestart. The ads switch hands its new state to
 * ServiceDialogs.showPrivacyChangeDialog. It passes three callbacks that disable the switch,
 * re-enable it, or revert it.
 */
package settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.ServiceDialogs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ads2.setUpperTitle
import flipboard.app.R

class MainSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // The main section is added first, so it sits above the reset section.
        addMainSection(context, screen)
        addResetSection(context, screen)
        preferenceScreen = screen
    }

    private fun addResetSection(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context).apply { hideEmptyTitleMargins = true }
            .apply { setIconSpaceReserved(false) }
        screen.addPreference(category)

        Preference(context).apply {
            setTitle(R.string.sign_out_title)
            // Passes this@MainSettingsFragment so the dialog can resolve strings and reach the
            // fragment's activity.
            setOnPreferenceClickListener { preference -> showResetDialog(context, this@MainSettingsFragment, preference) }
            setIconSpaceReserved(false)
            category.addPreference(this)
        }
    }

    private fun showResetDialog(
        context: Context,
        fragment: MainSettingsFragment,
        preference: Preference,
    ): Boolean {
        with(MaterialAlertDialogBuilder(context)) {
            // The app title string is formatted into the sign-out message.
            val text = fragment.getString(R.string.sign_out_dialog_message, fragment.getString(R.string.flipboard_app_title))
            setUpperTitle(text)
            setMessage(R.string.are_you_sure_message)
            setPositiveButton(R.string.sign_out_title) { dialog, which -> onResetConfirmed(fragment, dialog, which) }
            // A null listener means Cancel only dismisses the dialog.
            setNegativeButton(R.string.cancel, null)
            show()
        }
        // Returning true marks the click as handled.
        return true
    }

    private fun onResetConfirmed(
        fragment: MainSettingsFragment,
        dialog: DialogInterface,
        which: Int,
    ) {
        // The dialog and which arguments are unused, so every confirmation leads to this call.
        // fragment.activity is nullable in Kotlin.
        FlipboardManager.instance.logoutAndRestart(fragment.activity)
    }

    private fun addMainSection(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context).apply { hideEmptyTitleMargins = true }
            .apply { setIconSpaceReserved(false) }
        screen.addPreference(category)
        Preference(context).apply {
            setTitle(R.string.settings_notifications_title)
            setOnPreferenceClickListener { preference -> openPageOne(context, preference) }
            setIconSpaceReserved(false)
            category.addPreference(this)
        }
        Preference(context).apply {
            setTitle(R.string.settings_preferences_title)
            setOnPreferenceClickListener { preference -> openPageZero(context, preference) }
            setIconSpaceReserved(false)
            category.addPreference(this)
        }
        // The appearance entry opens through an intent set on the preference, while the other two
        // entries use click listeners.
        Preference(context).apply {
            setTitle(R.string.settings_appearance_title)
            setIntent(
                GenericFragmentActivity.createIntentWithToolbarStyle(context, getString(R.string.settings_appearance_title), 2, "settings", 1),
            )
            setIconSpaceReserved(false)
            category.addPreference(this)
        }
        SwitchPreferenceCompat(context).apply {
            // The starting state is read once from the current user's privateProfile when the
            // screen is built.
            isChecked = FlipboardManager.instance.currentUser.privateProfile
            setTitle(R.string.allow_personalized_ads)
            // A two-state preference flips its checked state before the click listener runs. So
            // inside onTrackingToggled, isChecked already holds the new value.
            setOnPreferenceClickListener { preference -> onTrackingToggled(this, context, preference) }
            setIconSpaceReserved(false)
            category.addPreference(this)
        }
    }

    private fun openPageOne(context: Context, preference: Preference): Boolean {
        // Opens GenericActivity with 1 and returns true to mark the click as handled.
        GenericActivity.start(context, 1)
        return true
    }

    private fun openPageZero(context: Context, preference: Preference): Boolean {
        // Same as openPageOne, but passes 0.
        GenericActivity.start(context, 0)
        return true
    }

    private fun onTrackingToggled(
        switchPreference: SwitchPreferenceCompat,
        context: Context,
        preference: Preference,
    ): Boolean {
        // Captures the new state before any callback can change the switch. The revert callback
        // uses this captured value.
        val isEnabled = switchPreference.isChecked
        ServiceDialogs.showPrivacyChangeDialog(
            context,
            isEnabled,
            {
                switchPreference.setEnabled(false)
            },
            {
                switchPreference.setEnabled(true)
            },
            {
                // Restores the state from before the click. For example, if the click turned the
                // switch on (isEnabled true), it goes back to off.
                switchPreference.isChecked = !isEnabled
            },
        )
        return true
    }
}
