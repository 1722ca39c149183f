/*
 * Builds an in-app screen of developer switches, lists and actions, grouped into categories for
 * server, localization, general, feeds, push notifications and two consent sections.
 * onCreatePreferences creates an empty screen, and each add…Section helper attaches one category
 * and its rows to it. Keyed rows persist on their own; the others run click listeners that open
 * pickers or dialogs, send mock notifications or clear consent data. One flow fetches a section
 * description over the network on a coroutine scope owned by the fragment and opens it. That scope
 * is cancelled in onDestroy.
 */
package settings

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.edit
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.R
import app.di.AdIdProvider
import app.di.ConsentManager
import app.di.LocaleOverride
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.SectionGroupBuilder
import flipboard.gui.section.SectionLauncher
import flipboard.jira.model.SelectedSection
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import notifications.NotificationSender
import app.ads2.setUpperTitle as withUpperTitle

class InternalToolsFragment : PreferenceFragmentCompat() {

    /**
     * A SupervisorJob means a failed child coroutine does not cancel the others, and cancelling
     * this job in onDestroy stops any fetch still running.
     */
    private val job = SupervisorJob()
    /**
     * Coroutines default to the main thread here; openDebugSectionFromJira overrides this with
     * Dispatchers.IO for its network work.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before any keyed preference is added, so the switches and lists below read
        // and write this preferences file instead of the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Categories appear in the order these calls add them; the screen is assigned only after
        // every section is attached.
        addServerSection(context, screen)
        addLocalizationSection(context, screen)
        addGeneralSection(context, screen)
        addFeedsSection(context, screen)
        addPushNotificationSection(context, screen)
        addConsentSection(context, screen)
        addGdprConsentSection(context, screen)
        preferenceScreen = screen
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    private fun addServerSection(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Server"
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(context).apply {
                title = "Flap base URL"
                // The summary is read once when the row is built, so the dialog callback below has
                // to refresh it after a change.
                summary = flipboard.service.BaseUrlOverride.baseUrl
                setOnPreferenceClickListener {
                    flipboard.service.BaseUrlOverride.showOverrideDialog(context) {
                        summary = flipboard.service.BaseUrlOverride.baseUrl
                        MessageHelper.showToast(context, "Flap base URL changed")
                    }
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }

            SwitchPreferenceCompat(context).apply {
                key = "force_enable_server_tracing"
                title = "Force enable server tracing"
                setDefaultValue(false)
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(context).apply {
                title = "Request Logs"
                setOnPreferenceClickListener {
                    // Opens the request log viewer in the generic fragment host; the numeric
                    // argument is passed through as the host expects it.
                    startActivity(GenericFragmentActivity.createIntent(context, "Request Logs", 3, "settings"))
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }


    private fun addLocalizationSection(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Localization"
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(context).apply {
                title = "Locale Override"
                summary = getLocaleLabel()
                setOnPreferenceClickListener {
                    // Captured before the picker opens so the callback can tell whether the user
                    // actually picked a different locale and only toast on a real change.
                    val currentLocale = LocaleOverride.getCurrentLocale()
                    LocaleOverride.showLocalePicker(context) {
                        summary = getLocaleLabel()
                        if (LocaleOverride.getCurrentLocale() != currentLocale) {
                            MessageHelper.showToast(context, "Locale changed")
                        }
                    }
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    private fun addGeneralSection(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
            screen.addPreference(this)

            ListPreference(context).apply {
                key = "pref_app_mode_override"
                title = "Application Mode Override"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Application Mode Override"
                // The same array serves as labels and values, so the stored value is the display
                // text itself, e.g. choosing Tablet stores "Tablet".
                val entryList = arrayOf<CharSequence>("(Auto-detect)", "Phone", "Tablet")
                entries = entryList
                entryValues = entryList
                setDefaultValue("(Auto-detect)")
                // Returning true lets the chosen value be saved; the toast appears only when the
                // new value differs from the one GlobalPrefs holds for this key.
                setOnPreferenceChangeListener { preference, newValue ->
                    if (newValue != GlobalPrefs.getGlobalSharedPrefs().getString("pref_app_mode_override", null)) {
                        MessageHelper.showToast(context, "Application Mode Changed")
                    }
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(context).apply {
                title = "Test crash"
                summary = "Throws an exception, crashing the app"
                setOnPreferenceClickListener {
                    // Throwing from the click listener crashes the app on purpose, as the summary
                    // warns; nothing catches it.
                    throw RuntimeException("Test crash")
                }
                isIconSpaceReserved = false
                addPreference(this)
            }

            SwitchPreferenceCompat(context).apply {
                key = "pref_key_should_show_location_dialog"
                title = "Show local topics dialog"
                summary = "on cold app launch"
                // Toasts on every toggle in either direction, and returning true accepts the new
                // state.
                setOnPreferenceChangeListener { _, _ ->
                    MessageHelper.showToast(context, "Should show local topics dialog changed")
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(context).apply {
                title = "Dialog Viewer"
                // Because a fragment class is set and no click listener is, a click asks the
                // hosting activity to show DialogTestFragment.
                fragment = DialogTestFragment::class.java.name
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(context).apply {
                title = "Jira Selected Section attachment viewer"
                setOnPreferenceClickListener {
                    // The last number entered is stored by openDebugSectionFromJira, so the field
                    // is prefilled with it; it is empty on first use.
                    val jiraNumberPrevious = GlobalPrefs.getGlobalSharedPrefs().getString("pref_default_jira_number", "")

                    val view = android.view.View.inflate(context, R.layout.dialog_input_one_row, null)
                    val editTextJiraNumber = view.findViewById<android.widget.EditText>(R.id.input)!!
                    // Restricts the keyboard to digits; the value is still read back as text and
                    // trimmed before use.
                    editTextJiraNumber.inputType = android.text.InputType.TYPE_CLASS_NUMBER
                    editTextJiraNumber.setText(jiraNumberPrevious)

                    val dialog =
                        com.google.android.material.dialog.MaterialAlertDialogBuilder(context).withUpperTitle("Enter Jira number")
                            .setView(view)
                            .setPositiveButton("Open") { _, _ ->
                                openDebugSectionFromJira(editTextJiraNumber.text.toString().trim(), false)
                            }.setNeutralButton("Open in HomeCarousel") { _, _ ->
                                openDebugSectionFromJira(editTextJiraNumber.text.toString().trim(), true)
                            }.setNegativeButton(R.string.cancel, null).create()
                    // Asks for the soft keyboard as the dialog opens, and the focus request after
                    // show places the cursor in the number field.
                    dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                    dialog.show()
                    editTextJiraNumber.requestFocus()
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    /**
     * Shows a blocking wait dialog, saves the number, then fetches the section description off the
     * main thread; the dialog is dismissed on both success and failure.
     */
    private fun openDebugSectionFromJira(jiraNumber: String, isInHomeCarousel: Boolean) {
        val dialogJoke = ui2.WaitDialog(activity, "Just wait ⏳")
        dialogJoke.show()

        val prefs = GlobalPrefs.getGlobalSharedPrefs()
        // Saved before the fetch starts, so the number is remembered even if loading fails.
        prefs.edit {
            putString("pref_default_jira_number", jiraNumber)
        }
        scope.launch(Dispatchers.IO) {
            // The URL is the number plus a .json suffix; an input of "123" requests a file named
            // 123.json.
            val selectedSectionJsonUrl = "https://test-section-attachments.example/$jiraNumber.json"
            tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl, jiraNumber, dialogJoke, isInHomeCarousel)
        }
    }

    /**
     * Attempts to open a debug section from a JSON URL.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl: String, jiraNumberInput: String, dialogJoke: Dialog, isInHomeCarousel: Boolean) {
        // Every failure, whether network, parsing or launching, ends in the catch block below,
        // which toasts the message and closes the wait dialog.
        try {
            val responseAsync = FlipboardManager.instance.pushClient.selectedSectionClient.fetchSelectedSection(selectedSectionJsonUrl)
            // A result of any other type throws here and is handled by the catch block like any
            // other error.
            val section = responseAsync as SelectedSection
            val title = section.tocSection.title
            // The number makes the synthetic section id unique per entry, e.g. "123" gives an id
            // ending in debug_section_123; a missing title falls back to a fixed placeholder.
            val sectionLauncher = SectionLauncher.factory.fromFeedItems("flipboard/synthetic/debug_section_${jiraNumberInput}", section.tocSection.feedType, title ?: "This section didn't have a title", section.sidebar, section.items)
            // The intent hook adds the carousel flag, so the same launch serves both the Open and
            // Open in HomeCarousel buttons.
            sectionLauncher.launch(requireContext(), "internalToolsFragment", null, null, false, null) { intent ->
                intent.putExtra("extra_open_in_home_carousel", isInHomeCarousel)
            }
            dialogJoke.dismiss()
        } catch (e: Throwable) {
            // The exception message may be null, and it is passed on unchanged.
            showToastOnMainThread(e.message)
            dialogJoke.dismiss()
        }
    }

    private suspend fun showToastOnMainThread(message: String?) {
        // Toasts have to be shown from the main thread, and this switch makes the helper callable
        // from the IO coroutine.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun addFeedsSection(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Feeds"
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(context).apply {
                title = "Force section template (temporarily)"
                // Shows the forced template's name, or "(Not forced)" when none is forced.
                summary = SectionGroupBuilder.forcedTemplate?.name ?: "(Not forced)"
                setOnPreferenceClickListener {
                    SectionGroupBuilder.showTemplateChooser(context) {
                        // The chooser passes back the label to show, and it replaces the summary
                        // directly.
                        summary = it
                    }

                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    private fun addPushNotificationSection(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Push Notifications"
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(context).apply {
                title = "Mock push notification"
                setOnPreferenceClickListener {
                    // Builds a local social-style notification addressed to the signed-in user,
                    // with an actor and a target magazine, so the notification path can be tested
                    // without a server push.
                    val notificationMessage = NotificationMessage().apply {
                        uid = FlipboardManager.instance.currentUser.uid
                        alert = "Somebody flipped a story into Some Magazine: Story Title"
                        group = NotificationMessage.Group().also { group ->
                            group.type = "addedPost"
                            group.actor = NotificationMessage.Group.Actor().also { actor ->
                                actor.uid = 0
                                actor.name = "Somebody"
                                actor.image = "https://images.example/wp-content/themes/app/images/logo-250.png"
                            }
                            group.magazine = NotificationMessage.Group.Magazine().also { magazine ->
                                magazine.magazineId = "fakeMagazineId:m:0"
                                magazine.magazineText = "Some Magazine"
                            }
                        }
                        usage_event_type = "fl.soc.addedpost"
                    }

                    // Sends the message to the notification code on this device; nothing goes over
                    // the network at this point.
                    NotificationSender.send(context, notificationMessage)
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(context).apply {
                title = "Mock push notification story"
                setOnPreferenceClickListener {
                    // Unlike the mock above, this message has no group; it carries a title, a
                    // small image and an action URL that opens a section when tapped.
                    val notificationMessage = NotificationMessage().apply {
                        uid = FlipboardManager.instance.currentUser.uid
                        title = "Ukraine Crisis"
                        alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
                        smallImage = "https://cdn.example/storage.googleapis.com/0948595c73642bb0830e17ac46142746a7a4915f/_small.jpeg"
                        actionURL = "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FGdry_f_STwWsl-LOSlGi3g%253Am%253A43591897"
                        usage_event_type = "fl.soc.addedpost"
                    }

                    NotificationSender.send(context, notificationMessage)
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    private fun addConsentSection(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Consent"
            isIconSpaceReserved = false
            screen.addPreference(this)

            ListPreference(context).apply {
                key = "pref_key_override_enable_ccpa_consent"
                title = "Override enable CCPA consent"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Override enable CCPA consent"
                // The labels come from each mode's displayName, and the stored values are the mode
                // ordinals as strings. Reordering ConsentManager.OverrideMode constants therefore
                // changes what values that are already saved mean.
                this.entries = ConsentManager.OverrideMode.values().map { it.displayName }.toTypedArray()
                this.entryValues = ConsentManager.OverrideMode.values().map { it.ordinal.toString() }.toTypedArray()
                // The default is NO_OVERRIDE's ordinal, written the same way as the entry values
                // so it matches one of them.
                setDefaultValue(ConsentManager.OverrideMode.NO_OVERRIDE.ordinal.toString())
                isIconSpaceReserved = false
                addPreference(this)
            }

            CheckBoxPreference(context).apply {
                key = "pref_key_use_consent_staging_environment"
                title = "Use Staging Environment"
                setDefaultValue(false)
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(context).apply {
                title = "Clear all consent data"
                setOnPreferenceClickListener {
                    // Removes the stored consent state through ConsentManager, and the toast
                    // confirms it; the override and staging rows above keep their values.
                    ConsentManager.clearConsentPrefs(context)
                    MessageHelper.showToast(context, "Consent data cleared")
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    private fun addGdprConsentSection(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "GDPR Consent"
            isIconSpaceReserved = false
            screen.addPreference(this)

            ListPreference(context).apply {
                key = "pref_key_override_enable_gdpr_consent"
                title = "Override enable GDPR consent"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Override enable GDPR consent"
                // Mirrors the CCPA list, but uses AdIdProvider.OverrideMode, so the stored ordinal
                // strings follow that enum's declaration order.
                this.entries = AdIdProvider.OverrideMode.values().map { it.displayName }.toTypedArray()
                this.entryValues = AdIdProvider.OverrideMode.values().map { it.ordinal.toString() }.toTypedArray()
                setDefaultValue(AdIdProvider.OverrideMode.NO_OVERRIDE.ordinal.toString())
                isIconSpaceReserved = false
                addPreference(this)
            }

            CheckBoxPreference(context).apply {
                key = "pref_key_use_gdpr_staging_environment"
                title = "Use Staging Environment"
                setDefaultValue(false)
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(context).apply {
                title = "Clear all GDPR consent data"
                setOnPreferenceClickListener {
                    // Clears only the data kept by AdIdProvider; the CCPA consent data is left as
                    // it is.
                    AdIdProvider.clearConsentPrefs(context)
                    MessageHelper.showToast(context, "Consent data cleared")
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    companion object {
        /**
         * Returns the label for the locale preference.
         */
        private fun getLocaleLabel(): String {
            val override = LocaleOverride.getLocaleOverride()
            return override ?: "${LocaleOverride.getSystemLocale()} (following system locale)"
        }

        /**
         * Reads the key written by the server tracing switch in the Server section through
         * GlobalPrefs, and returns false until that switch has been turned on.
         */
        fun isServerTracingEnabled(): Boolean {
            return GlobalPrefs.getGlobalSharedPrefs().getBoolean("force_enable_server_tracing", false)
        }
    }
}
