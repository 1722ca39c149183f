/*
 * Builds a settings screen where the user picks a cache location and a cache size, both from
 * enums, and can run a clear action after confirming a dialog. Both lists save the chosen string
 * under a fixed key. The companion object reads those keys back and maps each string to its enum,
 * falling back to a default when nothing matches. Clearing runs in a fixed order: click,
 * confirmation dialog, positive button, ShareUtils.clearWebSession, then a toast.
 */
package settings

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import app.res3.StringRes
import app.ads2.ShareUtils
import app.ads2.setTitleFromRes

class CacheSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before any persistent preference below is attached, since it picks the
        // shared preferences file they write into.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        ListPreference(context).apply {
            key = "cache_location"
            setTitle(StringRes.cache_location_title)
            setDialogTitle(StringRes.cache_location_title)
            val cacheLocations = CacheLocation.values()
            entries = cacheLocations.map { getString(it.displayNameResId) }.toTypedArray()
            // Both arrays come from the same values() order, so index i pairs a localized label
            // with its location string; picking the internal row saves "internal".
            entryValues = cacheLocations.map { it.location }.toTypedArray()
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            // With isPersistent true, this default is written only when the key has no stored
            // value yet.
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            isPersistent = true
            preferenceScreen.addPreference(this)
        }
        ListPreference(context).apply {
            key = "cache_size"
            setTitle(StringRes.cache_size_title)
            setDialogTitle(StringRes.cache_size_title)
            // The display name is also the stored value, so the key holds strings like "128MB" and
            // CacheStore.cacheSize must match on displayName, not sizeMegabytes.
            val sizeNames = CacheSize.values().map { it.displayName }.toTypedArray()
            entries = sizeNames
            entryValues = sizeNames
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheSize.MB_128.displayName)
            isPersistent = true
            preferenceScreen.addPreference(this)
        }
        Preference(context).apply {
            setTitle(StringRes.clear_cache_title)
            setOnPreferenceClickListener { onClearCacheClick(context, it) }
            isPersistent = false
            preferenceScreen.addPreference(this)
        }
        this.preferenceScreen = preferenceScreen
    }

    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", StringRes.cache_location_external),
        INTERNAL_STORAGE("internal", StringRes.cache_location_internal)
    }

    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"), MB_64(64, "64MB"), MB_128(128, "128MB"), MB_256(256, "256MB"), MB_512(512, "512MB")
    }

    /**
     * Only opens the dialog and reports the click as handled; clearing waits for the positive
     * button, and the null negative listener just dismisses.
     */
    private fun onClearCacheClick(context: Context, clicked: Preference): Boolean {
        AlertDialogBuilder(context).setTitleFromRes(StringRes.clear_cache_title)
                .setMessage(StringRes.clear_cache_message)
                .setPositiveButton(StringRes.confirm_button) { _, _ -> onClearCacheConfirmed(context) }
                .setNegativeButton(StringRes.cancel_button, null)
                .show()
        return true
    }

    private fun onClearCacheConfirmed(context: Context) {
        ShareUtils.clearWebSession()
        Toast.makeText(context, StringRes.cache_cleared_message, Toast.LENGTH_SHORT)
                .show()
    }

    /**
     * Each getter rereads GlobalPrefs on every access, so nothing is cached here.
     */
    companion object CacheStore {
        val cacheLocation: CacheLocation
            get() {
                val storedLocation = GlobalPrefs.getGlobalSharedPrefs().getString("cache_location", CacheLocation.EXTERNAL_STORAGE.location)
                // A stored string matching no location falls back to EXTERNAL_STORAGE, the same
                // result as when the key is absent.
                return CacheLocation.values().find { location ->
                    location.location == storedLocation
                } ?: CacheLocation.EXTERNAL_STORAGE
            }
        val cacheSize: CacheSize
            get() {
                val storedSize = GlobalPrefs.getGlobalSharedPrefs().getString("cache_size", CacheSize.MB_128.displayName)
                // A stored "256MB" yields MB_256, and any unrecognized string yields MB_128.
                return CacheSize.values().find { size ->
                    size.displayName == storedSize
                } ?: CacheSize.MB_128
            }
        /**
         * With defaults this gives the localized external name followed by ", 128MB".
         */
        val cacheSummary: String
            get() = FlipboardManager.instance.context.getString(cacheLocation.displayNameResId) +
                    ", " +
                    cacheSize.displayName
    }
}
