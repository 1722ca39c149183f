/*
 * Lets a user pick the server base URL from dialogs and keeps the choice in global shared
 * preferences, where baseUrl reads it back with the production URL as fallback. The override
 * dialog lists a follow-default entry, stored custom URLs, the preset URLs and an add-custom
 * entry. Choosing the last entry opens a text dialog whose dismissal reopens the override dialog,
 * so a newly added URL shows up in the rebuilt list. The caller's callback runs only when a
 * confirm or reset changes the effective base URL.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import app.ads2.setUpperTitle

object BaseUrlOverride {
    /**
     * Ordered presets, also used to keep a typed URL that equals a preset out of the custom set.
     */
    private val BASE_URLS = linkedSetOf("https://prod.service.example",
            "https://dev.service.example",
            "https://staging.service.example")
    /**
     * Resolved on every read, so a saved override takes effect without restarting; with no
     * override stored, production is returned.
     */
    @JvmStatic
    val baseUrl: String
        get() = getOverride() ?: "https://prod.service.example"

    private fun getCustomOverrides(): MutableSet<String>? = GlobalPrefs.getGlobalSharedPrefs().getStringSet("pref_key_flap_base_url_custom_overrides_set", null)

    private fun getOverride(): String? = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_flap_base_url_override", null)

    /**
     * Null removes both the set and its size entry; otherwise both are written together so the
     * size matches the set.
     */
    private fun saveCustomOverrides(value: Set<String>?) = GlobalPrefs.getGlobalSharedPrefs().edit().run {
        if (value == null) {
            remove("pref_key_flap_base_url_custom_overrides_set")
            remove("pref_key_flap_base_url_custom_overrides_set_size")
        }
        else {
            putStringSet("pref_key_flap_base_url_custom_overrides_set", value)
            putInt("pref_key_flap_base_url_custom_overrides_set_size", value.size)
        }
        apply()
    }

    /**
     * Null removes the key, which makes baseUrl fall back to the production URL.
     */
    private fun saveOverride(value: String?) = GlobalPrefs.getGlobalSharedPrefs().edit().run {
        if (value == null)
            remove("pref_key_flap_base_url_override")
        else
            putString("pref_key_flap_base_url_override", value)
        apply()
    }

    private fun showCustomUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val layout = View.inflate(context, StringIds.custom_url_input, null)
        val editText = layout.findViewById<EditText>(IdRes.custom_url_edit_text)!!
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        editText.setText("https://"+".service.example", TextView.BufferType.EDITABLE)
        editText.setSelection(8)
        val dialog = MaterialAlertDialogBuilder(context)
                .setUpperTitle("Enter custom Flap base URL")
                .setView(layout)
                .setPositiveButton(StringRes.add_button) { _: DialogInterface, _: Int ->
                    val customUrl = editText.text.toString().trim()
                    // Unparseable text only shows a toast, a preset URL is not stored, and
                    // anything else joins the custom set.
                    when {
                        customUrl.toHttpUrlOrNull() == null -> Toast.makeText(context, "Custom Flap base URL is invalid!", Toast.LENGTH_LONG).show()
                        customUrl !in BASE_URLS -> saveCustomOverrides((getCustomOverrides() ?: mutableSetOf()).apply { add(customUrl) })
                    }
                }
                .setNegativeButton(StringRes.cancel_button, null)
                .setOnDismissListener { showOverrideDialog(context, onBaseUrlChanged) }
                .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }

    fun showOverrideDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // Insertion order gives index 0 to the default entry and the last index to the add-custom
        // entry, which the handlers below rely on; the set also drops duplicates.
        val overridesEntryValues =  mutableSetOf<String>().apply {
            add("(Follow app default):\nhttps://prod.service.example")
            getCustomOverrides()?.let { addAll(it) }
            addAll(BASE_URLS)
            add("(Add custom URL…)")
        }.toTypedArray()
        val currentOverride = getOverride()
        // An override missing from the list gives -1, so no item is checked, and pressing OK
        // without a new pick clears the override through getOrNull.
        var currentIndex = currentOverride?.let { overridesEntryValues.indexOf(it) } ?: 0
        MaterialAlertDialogBuilder(context)
                .setUpperTitle("Override Flap base URL")
                .setSingleChoiceItems(overridesEntryValues, currentIndex) { dialogInterface: DialogInterface, checkedItem: Int ->
                    currentIndex = checkedItem
                    if (checkedItem == overridesEntryValues.lastIndex) {
                        dialogInterface.dismiss()
                        showCustomUrlDialog(context, onBaseUrlChanged)
                    }
                }
                .setPositiveButton(StringRes.ok_button) { _: DialogInterface, _: Int ->
                    val currentBaseUrl = baseUrl
                    // Reading baseUrl before and after works because apply updates the in-memory
                    // preferences at once.
                    saveOverride(if (currentIndex == 0) null else overridesEntryValues.getOrNull(currentIndex))
                    val newBaseUrl = baseUrl
                    if (currentBaseUrl != newBaseUrl) {
                        onBaseUrlChanged.invoke()
                    }
                }
                .setNegativeButton(StringRes.cancel_button, null)
                .setNeutralButton("Reset") { _: DialogInterface, _: Int ->
                    saveCustomOverrides(null)
                    val currentBaseUrl = baseUrl
                    saveOverride(null)
                    val newBaseUrl = baseUrl
                    if (currentBaseUrl != newBaseUrl) {
                        onBaseUrlChanged.invoke()
                    }
                }
                .show()
    }
}
