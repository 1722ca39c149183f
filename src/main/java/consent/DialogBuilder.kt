package consent

import androidx.preference.PreferenceManager
import flipboard.service.FlipboardManager

/** The IAB TCF consent string the consent dialog stored in the default preferences (key `IABTCF_TCString`), if any. */
object DialogBuilder {
    @JvmStatic
    fun currentValue(): String? =
        PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext).getString("IABTCF_TCString", null)
}
