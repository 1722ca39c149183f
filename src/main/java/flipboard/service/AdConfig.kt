/*
 * Stores developer overrides for ad and order values and for the Flint base URL in the global
 * shared preferences, and shows Material dialogs to edit them. Each setter writes or removes one
 * key and applies asynchronously, and the getters read the same keys back, with null meaning
 * unset. The base URL picker lists a follow-default entry, the stored custom URLs, the built-in
 * URLs and an add entry. Choosing the add entry hands over to a text dialog that checks and stores
 * a custom URL, then reopens the picker when it closes. Save callbacks run only when a stored
 * value or the effective URL actually changes.
 */
package flipboard.service

import android.content.Context
import flipboard.service.GlobalPrefs.getGlobalSharedPrefs
import android.text.InputType
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.android.util.nullIfBlank
import app.ads2.setUpperTitle
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object AdConfig {
    private const val PREF_KEY_AD_OVERRIDE = "ad_override"
    private const val PREF_KEY_ORDER_OVERRIDE = "order_override"
    private const val PREF_KEY_FLINT_BASE_URL_OVERRIDE = "pref_key_flint_base_url_override"
    private const val PREF_KEY_FLINT_BASE_URL_CUSTOM_OVERRIDES_SET = "pref_key_flint_base_url_custom_overrides_set"
    private const val PREF_KEY_FLINT_BASE_URL_CUSTOM_OVERRIDES_SET_SIZE = "pref_key_flint_base_url_custom_overrides_set_size"
    private val DEFAULT_BASE_URL = "https://ad.service.example"

    /**
     * Built-in choices shown in the picker in insertion order; a custom URL equal to one of these
     * is never added to the stored set.
     */
    private val DEFAULT_BASE_URLS = linkedSetOf(
        "https://ad.service.example",
        "https://ad-beta.service.example"
    )

    /**
     * A null override removes the key rather than storing null, so getAdOverride reads back null
     * afterwards.
     */
    fun setAdOverride(override: String?) {
        val editor = getGlobalSharedPrefs().edit()
        if (override == null) {
            editor.remove(PREF_KEY_AD_OVERRIDE)
        } else {
            editor.putString(PREF_KEY_AD_OVERRIDE, override)
        }
        editor.apply()
    }

    fun getAdOverride(): String? {
        return getGlobalSharedPrefs().getString(PREF_KEY_AD_OVERRIDE, null)
    }

    /**
     * Same write-or-remove rule as setAdOverride, under its own key.
     */
    fun setOrderOverride(override: String?) {
        val editor = getGlobalSharedPrefs().edit()
        if (override == null) {
            editor.remove(PREF_KEY_ORDER_OVERRIDE)
        } else {
            editor.putString(PREF_KEY_ORDER_OVERRIDE, override)
        }
        editor.apply()
    }

    fun getOrderOverride(): String? {
        return getGlobalSharedPrefs().getString(PREF_KEY_ORDER_OVERRIDE, null)
    }

    @JvmStatic
    fun getDefaultBaseUrl(): String {
        return DEFAULT_BASE_URL
    }

    @JvmStatic
    fun getFlintBaseUrl(): String {
        // A stored override wins whenever present; otherwise the fixed default is returned.
        return getBaseUrlOverride() ?: getDefaultBaseUrl()
    }

    private fun getBaseUrlOverride(): String? {
        return getGlobalSharedPrefs().getString(PREF_KEY_FLINT_BASE_URL_OVERRIDE, null)
    }

    private fun saveBaseUrlOverride(baseUrlOverride: String?) {
        val editor = getGlobalSharedPrefs().edit()
        if (baseUrlOverride == null) {
            editor.remove(PREF_KEY_FLINT_BASE_URL_OVERRIDE)
        } else {
            editor.putString(PREF_KEY_FLINT_BASE_URL_OVERRIDE, baseUrlOverride)
        }
        editor.apply()
    }

    /**
     * The field is prefilled with the current value and fully selected, so typing replaces it.
     * Save trims the text and turns blank input into null, which clears the override, and the
     * callback runs only if the result differs from what is stored. The clear button always
     * removes the value and runs the callback, even when nothing was set.
     */
    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, StringIds.edit_text_dialog, null)
        val editText = view.findViewById<EditText>(IdRes.edit_text)!!
        editText.setText(getAdOverride())
        editText.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter ad override")
            .setView(view)
            .setPositiveButton(StringRes.override_save_button) { di, _ ->
                val override =
                    editText.text.toString().trim().nullIfBlank()

                if (getAdOverride() != override) {
                    setAdOverride(override)
                    onAdOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel_button, null)
            .setNeutralButton(StringRes.clear_override_button) { di, _ ->
                setAdOverride(null)
                onAdOverrideChanged()
            }
            .create()
        // Asks for the keyboard to show when the dialog opens, so the field can be typed into at
        // once.
        dialog.window?.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }

    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val view = View.inflate(context, StringIds.edit_text_dialog, null)
        val editText = view.findViewById<EditText>(IdRes.edit_text)!!
        // Requests a number keyboard; the value is still saved as a trimmed string, the same way
        // as the ad override.
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        editText.setText(getOrderOverride())
        editText.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter order override")
            .setView(view)
            .setPositiveButton(StringRes.override_save_button) { di, _ ->
                val override =
                    editText.text.toString().trim().nullIfBlank()

                if (getOrderOverride() != override) {
                    setOrderOverride(override)
                    onOrderOverrideChanged()
                }
            }
            .setNegativeButton(StringRes.cancel_button, null)
            .setNeutralButton(StringRes.clear_override_button) { di, _ ->
                setOrderOverride(null)
                onOrderOverrideChanged()
            }
            .create()
        dialog.window?.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }

    /**
     * Builds the items in a LinkedHashSet, so duplicates collapse and order is kept: the default
     * label at index 0, stored custom URLs, built-in URLs, then the add entry last. For example,
     * one stored custom URL gives label, custom, two built-ins and add, so lastIndex is 4.
     */
    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val arrayList = LinkedHashSet<String>()
        arrayList.add("(Follow app default):\n${getDefaultBaseUrl()}")

        getCustomBaseUrls()?.let {
            arrayList.addAll(it)
        }

        arrayList.addAll(DEFAULT_BASE_URLS)
        arrayList.add("(Add custom URL…)")

        val baseUrlOverrides = arrayList.toTypedArray()
        // Index 0 means follow the default. A stored override that is not among the items gives
        // -1, so no item starts checked.
        var selectedIndex = if (getBaseUrlOverride() != null) baseUrlOverrides.indexOf(getBaseUrlOverride()) else 0

        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Override Flint base URL")
            .setSingleChoiceItems(baseUrlOverrides, selectedIndex) { dialog, index ->
                selectedIndex = index

                // The last entry opens the custom URL input
                if (index == baseUrlOverrides.lastIndex) {
                    dialog.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(StringRes.base_url_save_button) { _, _ ->
                val firstUrl = getFlintBaseUrl()
                // Index 0 maps to a null override, which removes the key. getOrNull also yields
                // null for -1, so saving without picking an item clears the override as well.
                val override: String? =
                    if (selectedIndex != 0) baseUrlOverrides.getOrNull(selectedIndex) else null
                saveBaseUrlOverride(override)

                // Compares the effective URL before and after saving, so the callback fires only
                // on a real change.
                if (firstUrl != getFlintBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(StringRes.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                saveCustomBaseUrls(null)
                val firstUrl = getFlintBaseUrl()
                saveBaseUrlOverride(null)

                if (firstUrl != getFlintBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    private fun getCustomBaseUrls(): MutableSet<String>? {
        return getGlobalSharedPrefs().getStringSet(PREF_KEY_FLINT_BASE_URL_CUSTOM_OVERRIDES_SET, null)
    }

    /**
     * Prefills a URL skeleton for the user to complete. Save accepts only text that OkHttp parses
     * as an HTTP or HTTPS URL and shows a toast otherwise. It adds the URL to the stored set
     * unless it equals a built-in one. The dismiss listener reopens the picker after save or
     * cancel, so a newly added URL shows up in a freshly built list.
     */
    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val view = View.inflate(context, StringIds.edit_text_dialog, null)
        val editText = view.findViewById<EditText>(IdRes.edit_text)!!
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        editText.setText("https://" + ".service.example", TextView.BufferType.EDITABLE)
        // Cursor right after "https://"
        editText.setSelection(8)
        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter custom Flint base URL")
            .setView(view)
            .setPositiveButton(StringRes.add_url_button) { _, _ ->
                val newBaseUrl = editText.text.toString().trim()

                if (newBaseUrl.toHttpUrlOrNull() == null) {
                    Toast.makeText(context, "Custom Flint base URL is invalid!", Toast.LENGTH_LONG).show()
                } else if (!DEFAULT_BASE_URLS.contains(newBaseUrl)) {
                    val customBaseUrls = (getCustomBaseUrls() ?: LinkedHashSet()).also { it.add(newBaseUrl) }
                    saveCustomBaseUrls(customBaseUrls)
                }
            }
            .setNegativeButton(StringRes.cancel_button, null)
            .setOnDismissListener { showBaseUrlDialog(context, onBaseUrlChanged) }
            .create().apply {
                window?.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE)
                show()
            }
        editText.requestFocus()
    }

    /**
     * Null removes both the set and its size key; otherwise both are written in one edit, so the
     * stored size matches the set.
     */
    private fun saveCustomBaseUrls(customBaseUrls: Set<String>?) {
        val editor = getGlobalSharedPrefs().edit()

        if (customBaseUrls == null) {
            editor.remove(PREF_KEY_FLINT_BASE_URL_CUSTOM_OVERRIDES_SET)
            editor.remove(PREF_KEY_FLINT_BASE_URL_CUSTOM_OVERRIDES_SET_SIZE)
        } else {
            editor.putStringSet(PREF_KEY_FLINT_BASE_URL_CUSTOM_OVERRIDES_SET, customBaseUrls)
            editor.putInt(PREF_KEY_FLINT_BASE_URL_CUSTOM_OVERRIDES_SET_SIZE, customBaseUrls.size)
        }

        editor.apply()
    }
}
