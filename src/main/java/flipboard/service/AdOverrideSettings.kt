/*
 * Holds developer overrides for ad unit IDs, FLCPM and pre-roll, and the dialogs that edit them.
 * Each override is a property that reads and writes global shared prefs directly on every access,
 * with no cached copy, so a value saved in one dialog is seen by the next read. The unit ID
 * chooser lists built-in test IDs plus user-added custom IDs; choosing its last entry opens a
 * text-entry dialog, which adds a custom ID and then reopens the chooser when it closes. Change
 * callbacks fire only from button handlers, after the pref is written.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ads2.setUpperTitle
import res.R
import app.android.util.nullIfBlank

/**
 * Provides access to the testing overrides/settings values stored
 * in shared prefs and provides utility methods to present dialogs
 * for changing these settings.
 */
object AdOverrideSettings {
    /**
     * Built-in choices: celtra1 through celtra32 from the repeat, then 20 fixed IDs, 52 in all.
     * Entered IDs matching one of these are not also saved as custom.
     */
    private val testUnitIds = buildList {
        repeat(32) { add("/NETWORK_CODE/testing/celtra/celtra${1 + it}") }
        add("/NETWORK_CODE/testing/InMobi_Android_Test")
        add("/NETWORK_CODE/testing/facebook_testing")
        add("/NETWORK_CODE/testing/in_feed_video_optional")
        add("/NETWORK_CODE/testing/display_300_250")
        add("/NETWORK_CODE/testing/display_300_600")
        add("/NETWORK_CODE/testing/constructed_native")
        add("/NETWORK_CODE/adx_native_test")
        add("/NETWORK_CODE/testing/static_fsa")
        add("/NETWORK_CODE/testing/static_fsa_multilink")
        add("/NETWORK_CODE/testing/cinemaloop_vertical")
        add("/NETWORK_CODE/testing/cinemaloop_horizontal")
        add("/NETWORK_CODE/testing/MoPub_Briefing_300x250_Android_Mobile")
        add("/NETWORK_CODE/testing/MoPub_Newsreader_Android_300x250_Mobile")
        add("/NETWORK_CODE/testing/MoPub_Newsreader_Android_Native_Mobile")
        add("/NETWORK_CODE/testing/MoPub_Briefing_Native_Android_Mobile")
        add("/6499/example/native")
        add("/6499/example/native-video")
        add("/6499/example/native-backfill")
        add("/NETWORK_CODE/testing/custom_template")
        add("/NETWORK_CODE/testing/troubleshoot/collection")
    }

    /**
     * Only records the entered ID in the custom set; it does not select it, so the user picks it
     * in the reopened chooser.
     */
    private fun showCustomUnitIdDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.edittext, null)
        val editText = view.findViewById<EditText>(R.id.edittext)!!
        // Prefilled with the shared prefix so only the tail needs typing.
        editText.setText("/NETWORK_CODE/", TextView.BufferType.EDITABLE)
        editText.setSelection(editText.text.length) // move cursor to end
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter custom GAM unit ID")
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                val enteredId = editText.text.toString().trim().replace(" ", "")
                if (enteredId !in testUnitIds) {
                    val customUnitIds = customUnitIdOverrides ?: mutableSetOf()
                    customUnitIds.add(enteredId)
                    customUnitIdOverrides = customUnitIds
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
                // Runs on any dismissal, OK or Cancel, so the user always returns to the chooser,
                // which rebuilds its list and now shows any newly added ID.
                showUnitIdOverrideDialog(context, onUnitIdOverrideChanged)
            }.create().apply {
                // Asks for the keyboard to be shown as soon as the dialog opens.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        dialog.show()
        editText.requestFocus()
    }

    fun showUnitIdOverrideDialog(context: Context, onUnitIdOverrideChanged: () -> Unit) {
        // A set keeps insertion order and drops duplicates. Index 0 is always "(No override)" and
        // the last index is always the add-custom entry; with 2 custom IDs the list has 1 + 2 + 52
        // + 1 = 56 items, lastIndex 55.
        val unitIdOptions = buildSet {
            add("(No override)")
            customUnitIdOverrides?.let { addAll(it) }
            addAll(testUnitIds)
            add("(Add custom ad unit ID…)")
        }.toTypedArray()
        // If the stored override is no longer in the list, indexOf gives -1 and no item starts
        // checked.
        var currentSelection = gamUnitIdOverride?.let { unitIdOptions.indexOf(it) } ?: 0
        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Override GAM ad unit ID")
            .setSingleChoiceItems(unitIdOptions, currentSelection) { dialog, which ->
                currentSelection = which // not checking index 0 here because that selection gets interpreted later
                if (currentSelection == unitIdOptions.lastIndex) { // "Add custom ad unit ID…"
                    dialog.dismiss()
                    // The chooser is closed first; the positive handler never runs for this pick,
                    // so the override is unchanged.
                    showCustomUnitIdDialog(context, onUnitIdOverrideChanged)
                }
            }
            .setPositiveButton(R.string.select) { _, _ ->
                val newValue = if (currentSelection == 0) null else unitIdOptions.getOrNull(currentSelection)
                // The callback fires only on a real change; picking the already-stored ID does
                // nothing.
                if (gamUnitIdOverride != newValue) {
                    gamUnitIdOverride = newValue
                    onUnitIdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton("Reset") { _, _ ->
                customUnitIdOverrides = null
                // perform onUnitIdOverrideChanged if existing value was not null
                if (gamUnitIdOverride != null) {
                    gamUnitIdOverride = null
                    onUnitIdOverrideChanged()
                }
            }
            .show()
    }

    /**
     * Each setter below removes the key for null rather than storing it, so the getter's null
     * default means "no override". apply() writes asynchronously.
     */
    var flcpmOverride: String?
        get() = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_flcpm_override", null)
        set(value) {
            GlobalPrefs.getGlobalSharedPrefs().edit().apply {
                if (value == null) {
                    remove("pref_key_flcpm_override")
                } else {
                    putString("pref_key_flcpm_override", value)
                }
            }.apply()
        }

    var prerollAdUnitIdOverride: String?
        get() = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_preroll_ad_unit_id_override", null)
        set(value) {
            GlobalPrefs.getGlobalSharedPrefs().edit().apply {
                if (value == null) {
                    remove("pref_key_preroll_ad_unit_id_override")
                } else {
                    putString("pref_key_preroll_ad_unit_id_override", value)
                }
            }.apply()
        }

    var gamUnitIdOverride: String?
        get() = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_gam_unit_id_override", null)
        set(value) {
            GlobalPrefs.getGlobalSharedPrefs().edit().apply {
                if (value == null) {
                    remove("pref_key_gam_unit_id_override")
                } else {
                    putString("pref_key_gam_unit_id_override", value)
                }
            }.apply()
        }

    /**
     * The set and its size are stored under separate keys and kept in step: both written together,
     * both removed together.
     */
    private var customUnitIdOverrides: MutableSet<String>?
        get() = GlobalPrefs.getGlobalSharedPrefs()
            .getStringSet("pref_key_gam_unit_id_custom_overrides_set", null)
        set(newSet) {
            GlobalPrefs.getGlobalSharedPrefs().edit().apply {
                if (newSet == null) {
                    remove("pref_key_gam_unit_id_custom_overrides_set")
                    remove("pref_key_gam_unit_id_custom_overrides_set_size")
                } else {
                    putStringSet("pref_key_gam_unit_id_custom_overrides_set", newSet)
                    putInt("pref_key_gam_unit_id_custom_overrides_set_size", newSet.size)
                }
            }.apply()
        }

    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.edittext, null)
        val editText = view.findViewById<EditText>(R.id.edittext)!!
        // Raw input type sets the numeric keyboard while leaving other text handling as is.
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // A null override shows an empty field; selectAll lets typing replace the old value at
        // once.
        editText.setText(flcpmOverride)
        editText.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter FLCPM override")
            .setView(view)
            .setPositiveButton(R.string.done) { _, _ ->
                val enteredOverride = editText.text.toString().trim().nullIfBlank()
                if (flcpmOverride != enteredOverride) {
                    flcpmOverride = enteredOverride
                    onFlcpmOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.reset) { _, _ ->
                flcpmOverride = null
                // Unlike Done, Reset notifies even if there was no override to clear.
                onFlcpmOverrideChanged()
            }
            .create().apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        dialog.show()
        // Focus is requested after show so the visible-keyboard mode has a field to target.
        editText.requestFocus()
    }

    fun showPrerollAdOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.edittext, null)
        val editText = view.findViewById<EditText>(R.id.edittext)!!
        // Same flow as the FLCPM dialog, but any text is accepted.
        editText.setText(prerollAdUnitIdOverride)
        editText.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter pre-roll ad override")
            .setView(view)
            .setPositiveButton(R.string.done) { _, _ ->
                val enteredOverride = editText.text.toString().trim().nullIfBlank()
                if (prerollAdUnitIdOverride != enteredOverride) {
                    prerollAdUnitIdOverride = enteredOverride
                    onPrerollAdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.reset) { _, _ ->
                prerollAdUnitIdOverride = null
                onPrerollAdOverrideChanged()
            }
            .create().apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
        dialog.show()
        editText.requestFocus()
    }
}
