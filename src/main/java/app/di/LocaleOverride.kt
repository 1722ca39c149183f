/*
 * Keeps an optional locale override in preferences under "locale_override", written as
 * language_country, and applies it to a Context. applyLocaleOverride first records the system
 * locale, unless told not to, then, if an override is stored, sets the JVM default locale and
 * returns a context built from a copied configuration with that locale. showLocalePicker opens a
 * list dialog. Its handlers write or clear the preference and call the caller's callback only when
 * the value actually changes. A custom-entry dialog returns to the picker on blank input or
 * cancel.
 */
package app.di

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import app.ads2.setUpperTitle
import app.android.util.nullIfBlank
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.GlobalPrefs
import java.util.Locale

object LocaleOverride {
    /**
     * Reads "en_US" until applyLocaleOverride records the real system locale.
     */
    private var systemLocale: String = Locale.US.toString()

    @JvmStatic
    fun applyLocaleOverride(context: Context, preferences: SharedPreferences, saveSystemLocale: Boolean = true): Context {
        // The locale is recorded from the configuration as passed in, before any override is
        // applied to the returned context.
        if (saveSystemLocale) {
            // From API N the configuration holds a locale list, and its first entry is used; older
            // versions expose a single locale.
            systemLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales[0].toString()
            } else {
                context.resources.configuration.locale.toString()
            }
        }
        val locale = loadLocaleOverride(preferences)
        if (locale != null) {
            // Changing the JVM default makes isEnglishLocale and other default-locale lookups
            // follow the override.
            Locale.setDefault(locale)

            // The resources' own configuration is copied rather than modified, and a new context
            // carries the override.
            val newConfig = Configuration(context.resources.configuration)
            newConfig.setLocale(locale)
            return context.createConfigurationContext(newConfig)
        }
        return context
    }

    @JvmStatic
    fun getCurrentLocale() = getLocaleOverride() ?: systemLocale

    /**
     * Reads GlobalPrefs, whereas applyLocaleOverride reads the preferences it is given.
     */
    fun getLocaleOverride() = GlobalPrefs.default().getString("locale_override", null)

    @JvmStatic
    fun isEnglishLocale() = Locale.getDefault().language == Locale.ENGLISH.language

    fun getSystemLocale() = systemLocale

    /**
     * Null removes the key. Changes are written with apply(), which is asynchronous.
     */
    fun setLocaleOverride(value: String?) {
        GlobalPrefs.default().edit().apply {
            if (value == null) {
                remove("locale_override")
            } else {
                putString("locale_override", value)
            }
        }.apply()
    }

    fun showLocalePicker(context: Context, onLocaleOverrideChanged: Function0<Unit>) {
        val existingOverride = getLocaleOverride()
        // List order: index 0 follows the system, then an unlisted existing override, then
        // SUPPORTED_LOCALES, then "(Add custom…)" last.
        val localeOverrides = mutableListOf(
            "(Follow system locale)"
        )
        // Adding an unlisted override keeps it visible and checked. For example, "xx_YY" becomes
        // index 1, and the supported list starts at 2.
        if (existingOverride != null && existingOverride !in SUPPORTED_LOCALES) {
            localeOverrides += existingOverride
        }
        localeOverrides += SUPPORTED_LOCALES
        localeOverrides += "(Add custom…)"
        // For a stored "de_DE" with no custom entry, this finds index 6.
        val defaultOption = if (existingOverride == null) 0 else localeOverrides.indexOf(existingOverride)
        MaterialAlertDialogBuilder(context).setUpperTitle("Locale Override").setSingleChoiceItems(
            localeOverrides.toTypedArray(),
            defaultOption
        ) { dialog, which ->
            onLocaleOptionSelected(localeOverrides, context, onLocaleOverrideChanged, dialog, which)
        }.show()
    }

    /**
     * Expects the language_country form written by the handlers below. For example, "en_US" gives
     * Locale("en", "US").
     */
    private fun loadLocaleOverride(settingsSharedPrefs: SharedPreferences): Locale? {
        var override: Locale? = null
        settingsSharedPrefs.getString("locale_override", null)?.let { currentOverride ->
            val overrideTokens = currentOverride.split('_')
            override = Locale(overrideTokens[0], overrideTokens[1])
        }

        return override
    }

    private fun showCustomLocaleDialog(context: Context, onLocaleOverrideChanged: Function0<Unit>) {
        val dialog = View.inflate(context, StringIds.edit_text_dialog, null)
        val editText = dialog.requireViewById<EditText>(IdRes.edit_text)
        MaterialAlertDialogBuilder(context).setUpperTitle("Enter custom locale override")
            .setView(dialog).setPositiveButton(StringRes.ok_button) { _, _ ->
                onCustomLocaleEntered(editText, context, onLocaleOverrideChanged)
            }
            .setNegativeButton(StringRes.cancel_button) { _, _ ->
                onCustomLocaleCancelled(context, onLocaleOverrideChanged)
            }
            .create().apply {
                // Opens the keyboard together with the dialog, so the focused EditText can be
                // typed into at once.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
            }
        editText.requestFocus()
    }

    private fun onLocaleOptionSelected(
        localeOverrides: MutableList<String>,
        context: Context,
        onLocaleOverrideChanged: Function0<Unit>,
        dialog: DialogInterface,
        which: Int
    ) {
        // which indexes the same list that was shown, so labels and locales resolve consistently.
        when (val selectedLocale = localeOverrides[which]) {
            "(Add custom…)" -> {
                showCustomLocaleDialog(context, onLocaleOverrideChanged)
            }
            "(Follow system locale)" -> {
                // Skips the write and the callback when no override is stored.
                if (getLocaleOverride() != null) {
                    setLocaleOverride(null)
                    onLocaleOverrideChanged()
                }
            }
            else -> {
                if (getLocaleOverride() != selectedLocale) {
                    setLocaleOverride(selectedLocale)
                    onLocaleOverrideChanged()
                }
            }
        }
        // Runs for every choice, including "(Add custom…)", after the custom dialog has been
        // opened.
        dialog.dismiss()
    }

    private fun onCustomLocaleEntered(
        editText: EditText,
        context: Context,
        onLocaleOverrideChanged: Function0<Unit>
    ) {
        // Trimmed input becomes null when blank.
        var customTag: String? =
            editText.text.toString().trim().nullIfBlank()
        if (customTag != null) {
            val locales = customTag.split("_")
            // A bare language is expanded with itself uppercased, for example "fr" becomes
            // "fr_FR". Input that already contains "_" is kept as typed.
            if (locales.size == 1) {
                val language = locales[0]
                val country = locales[0].uppercase(Locale.ROOT)
                customTag = "${language}_$country"
            }
        }
        if (customTag != null) {
            if (getLocaleOverride() != customTag) {
                setLocaleOverride(customTag)
                onLocaleOverrideChanged()
            }
        } else {
            // Blank input reopens the picker instead of saving anything.
            showLocalePicker(context, onLocaleOverrideChanged)
        }
    }

    private fun onCustomLocaleCancelled(context: Context, onLocaleOverrideChanged: Function0<Unit>) {
        showLocalePicker(context, onLocaleOverrideChanged)
    }

    /**
     * Entries appear in the picker in this order.
     */
    private val SUPPORTED_LOCALES = arrayOf(
        "en_US",
        "en_CA",
        "en_UK",
        "en_AU",
        "fr_FR",
        "de_DE",
        "es_ES",
        "it_IT",
        "nl_NL",
        "pt_BR",
        "pt_PT",
        "ja_JP",
        "ko_KR",
        "zh_TW",
        "zh_HK",
        "zh_CN"
    )
}
