/*
 * Caches the device advertising ID and limit-tracking flag, which are fetched in the background,
 * and combines them with a stored personalized-ads consent to decide what ad requests may carry.
 * Consent only counts while GDPR is in force; an override preference can force that on or off, and
 * otherwise the service configuration decides. A dialog records the choice, and clearing removes
 * it along with keys that have the two listed prefixes in the default preferences.
 */
package app.di

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.android.util.getStringOrNull
import app.res3.StringRes
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.service.GlobalPrefs
import flipboard.service.ServiceConfig
import io.reactivex.rxjava3.schedulers.Schedulers

/** Holds the device advertising ID and the user's GDPR choice about personalized ads */
object AdIdProvider {
    private const val PREF_KEY_OVERRIDE_GDPR = "pref_key_override_enable_gdpr_consent"
    private const val PREF_KEY_PERSONALIZED_ADS = "pref_key_gdpr_personalized_ads_consent"

    /**
     * Volatile because update writes these on an IO thread while callers read them on other
     * threads.
     */
    @Volatile
    private var advertisingId: String? = null

    @Volatile
    private var limitAdTracking = true

    /**
     * Returns at once. Until the fetch ends, the ID is null and tracking counts as limited, so
     * isAvailable is false, and any failure restores that same state.
     */
    fun update(context: Context) {
        val appContext = context.applicationContext
        Schedulers.io().scheduleDirect {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                advertisingId = info.id
                limitAdTracking = info.isLimitAdTrackingEnabled
            } catch (e: Exception) {
                advertisingId = null
                limitAdTracking = true
            }
        }
    }

    fun isAvailable(): Boolean = !limitAdTracking && !advertisingId.isNullOrBlank() && !isPersonalizationDenied()

    fun getAdvertisingIdValue(): String? = if (isAvailable()) advertisingId else null

    /** @return "1" when ads must not be personalized for this user, `null` otherwise */
    fun getNonPersonalizedAdsValue(): String? = if (isPersonalizationDenied()) "1" else null

    fun isPromptNeeded(): Boolean = isGdprEnabled()

    fun showPrompt(context: Context) {
        val prefs = GlobalPrefs.default()
        val allowed = prefs.getBoolean(PREF_KEY_PERSONALIZED_ADS, false)
        MaterialAlertDialogBuilder(context)
            .setTitle(StringRes.settings_ad_id)
            .setSingleChoiceItems(arrayOf(context.getString(StringRes.allow_personalized_ads)), if (allowed) 0 else -1, null)
            .setPositiveButton(StringRes.ok_button) { dialog, _ ->
                val list = (dialog as androidx.appcompat.app.AlertDialog).listView
                // Pressing OK without picking the single option stores false.
                prefs.edit { putBoolean(PREF_KEY_PERSONALIZED_ADS, list.checkedItemPosition == 0) }
            }
            .setNegativeButton(StringRes.cancel_button, null)
            .show()
    }

    fun clearConsentPrefs(context: Context) {
        GlobalPrefs.default().edit { remove(PREF_KEY_PERSONALIZED_ADS) }
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            // The key set is read before any removal, because the editor only applies the removals
            // when the block ends.
            PreferenceManager.getDefaultSharedPreferences(context).all.keys
                .filter { it.startsWith("IABTCF_") || it.startsWith("sp.gdpr.") }
                .forEach { remove(it) }
        }
    }

    private fun isPersonalizationDenied(): Boolean =
        isGdprEnabled() && !GlobalPrefs.default().getBoolean(PREF_KEY_PERSONALIZED_ADS, false)

    private fun isGdprEnabled(): Boolean {
        // A missing or non-numeric value reads as 0, the NO_OVERRIDE ordinal, so the service
        // config decides. For example, a stored "2" maps to FORCE_DISABLE and turns GDPR off.
        val override = when (GlobalPrefs.default().getStringOrNull(PREF_KEY_OVERRIDE_GDPR)?.toIntOrNull() ?: 0) {
            OverrideMode.FORCE_ENABLE.ordinal -> true
            OverrideMode.FORCE_DISABLE.ordinal -> false
            else -> null
        }
        return override ?: !ServiceConfig.current().DisableConsentGDPR
    }

    enum class OverrideMode(val displayName: String) {
        NO_OVERRIDE("(No override)"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }
}
