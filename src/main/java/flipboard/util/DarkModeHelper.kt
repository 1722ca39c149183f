/*
 * Stores the chosen theme mode in the global preferences by its enum name and applies it through
 * AppCompat night mode. Reads map a stored name back to a Mode.
 */
package flipboard.util

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import flipboard.service.GlobalPrefs

/** The user's day/night theme choice, kept in the global preferences and applied through AppCompat's night mode. */
object DarkModeHelper {

    private const val PREF_KEY_DAY_NIGHT_MODE = "pref_key_day_night_mode"

    /**
     * requiresApi29 is true only for SYSTEM_DEFAULT.
     */
    enum class Mode(val displayName: String, val nightMode: Int, val requiresApi29: Boolean) {
        LIGHT("Light", AppCompatDelegate.MODE_NIGHT_NO, false),
        DARK("Dark", AppCompatDelegate.MODE_NIGHT_YES, false),
        SYSTEM_DEFAULT("System default", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true)
    }

    var mode: Mode
        get() {
            val name = GlobalPrefs.globalSharedPrefs.getString(PREF_KEY_DAY_NIGHT_MODE, null)
            // A missing or unknown stored name falls back to LIGHT. Because matching is by
            // constant name, renaming a constant drops users back to LIGHT.
            return Mode.values().firstOrNull { it.name == name } ?: Mode.LIGHT
        }
        set(value) {
            // Persists first, then applies the night mode at once.
            GlobalPrefs.globalSharedPrefs.edit { putString(PREF_KEY_DAY_NIGHT_MODE, value.name) }
            AppCompatDelegate.setDefaultNightMode(value.nightMode)
        }

    fun currentTheme(): Mode = mode
}
