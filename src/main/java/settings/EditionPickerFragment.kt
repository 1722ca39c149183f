/*
 * Builds a single-choice list of content editions, with a system-default pseudo edition placed
 * first, and applies a new choice at once. The locals selectedEdition and currentPreference are
 * shared by every click listener. They track the checked row, so a click can uncheck the old row
 * and move the currentEdition flag. A change pushes language, locale and edition into
 * ContentGuideManager, refetches the content guide and reloads the current user.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import events.EditionChangedEvent
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import app.res3.StringRes

class EditionPickerFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // create option for "use system language"
        val useSystemDefaultEdition = ConfigEdition().apply {
            displayName = context.getString(StringRes.use_system_default_edition)
            language = "use_system_default"
            locale = "use_system_default"
        }
        val editionList = ContentGuideManager.editions.toMutableList().apply {
            add(0, useSystemDefaultEdition)
        }

        // If no edition has currentEdition set, the system-default row starts checked.
        var selectedEdition: ConfigEdition = editionList.find { it.currentEdition } ?: useSystemDefaultEdition
        var currentPreference: CheckBoxPreference? = null

        editionList.forEach { edition ->
            val preference = RadioButtonPreference(context).apply {
                title = edition.displayName
                isChecked = edition == selectedEdition
                isPersistent = false
            }
            if (preference.isChecked) {
                currentPreference = preference
            }
            preference.setOnPreferenceClickListener {
                // Clicking the row that is already selected does nothing further, so no refetch
                // happens.
                if (currentPreference != preference) {
                    currentPreference?.isChecked = false
                    currentPreference = preference
                    selectedEdition.currentEdition = false
                    selectedEdition = edition
                    edition.currentEdition = true

                    // update the edition
                    ContentGuideManager.contentGuideLanguage = edition.language
                    // selectedEdition was just reassigned to edition, so this reads the clicked
                    // edition's locale.
                    ContentGuideManager.contentGuideLocale = selectedEdition.locale
                    ContentGuideManager.currentEdition = selectedEdition

                    // broadcast the edition change
                    ContentGuideManager.fetchContentGuide().subscribe(EditionChangedEvent())

                    // refresh the current user
                    FlipboardManager.instance.currentUser.reload()
                }
                true
            }
            preferenceScreen.addPreference(preference)
        }

        // scroll to the currently-selected preference
        currentPreference?.let { scrollToPreference(it) }
        this.preferenceScreen = preferenceScreen
    }
}
