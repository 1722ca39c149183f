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
import util.setUpperTitle
import flipboard.app.R

class MainSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addMainSection(context, screen)
        addResetSection(context, screen)
        preferenceScreen = screen
    }

    private fun addResetSection(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context).apply { setHideEmptyTitleMargins(true) }
            .apply { B0(false) }
        screen.addPreference(category)

        Preference(context).apply {
            O0(R.string.sign_out_title)
            setOnPreferenceClickListener { preference -> showResetDialog(context, this@MainSettingsFragment, preference) }
            B0(false)
            category.addPreference(this)
        }
    }

    private fun showResetDialog(
        context: Context,
        fragment: MainSettingsFragment,
        preference: Preference,
    ): Boolean {
        with(MaterialAlertDialogBuilder(context)) {
            val text = fragment.getString(R.string.sign_out_dialog_message, fragment.getString(R.string.flipboard_app_title))
            setUpperTitle(text)
            setMessage(R.string.are_you_sure_message)
            setPositiveButton(R.string.sign_out_title) { dialog, which -> onResetConfirmed(fragment, dialog, which) }
            setNegativeButton(R.string.cancel, null)
            show()
        }
        return true
    }

    private fun onResetConfirmed(
        fragment: MainSettingsFragment,
        dialog: DialogInterface,
        which: Int,
    ) {
        FlipboardManager.instance.logoutAndRestart(fragment.activity)
    }

    private fun addMainSection(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context).apply { setHideEmptyTitleMargins(true) }
            .apply { B0(false) }
        screen.addPreference(category)
        Preference(context).apply {
            O0(R.string.settings_notifications_title)
            setOnPreferenceClickListener { preference -> openPageOne(context, preference) }
            B0(false)
            category.addPreference(this)
        }
        Preference(context).apply {
            O0(R.string.settings_preferences_title)
            setOnPreferenceClickListener { preference -> openPageZero(context, preference) }
            B0(false)
            category.addPreference(this)
        }
        Preference(context).apply {
            O0(R.string.settings_appearance_title)
            setIntent(
                GenericFragmentActivity.createIntent(context, getString(R.string.settings_appearance_title), 2, "settings", 1),
            )
            B0(false)
            category.addPreference(this)
        }
        SwitchPreferenceCompat(context).apply {
            isChecked = FlipboardManager.instance.currentUser.trackingEnabled
            O0(R.string.allow_personalized_ads)
            setOnPreferenceClickListener { preference -> onTrackingToggled(this, context, preference) }
            B0(false)
            category.addPreference(this)
        }
    }

    private fun openPageOne(context: Context, preference: Preference): Boolean {
        GenericActivity.start(context, 1)
        return true
    }

    private fun openPageZero(context: Context, preference: Preference): Boolean {
        GenericActivity.start(context, 0)
        return true
    }

    private fun onTrackingToggled(
        switchPreference: SwitchPreferenceCompat,
        context: Context,
        preference: Preference,
    ): Boolean {
        val isEnabled = switchPreference.isChecked
        ServiceDialogs.showPrivacyChangeDialog(
            context,
            isEnabled,
            {
                switchPreference.w0(false)
            },
            {
                switchPreference.w0(true)
            },
            {
                switchPreference.isChecked = !isEnabled
            },
        )
        return true
    }
}
