package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Global SharedPreferences stored in the "flipboard_settings" file.
 */
val globalSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}

/**
 * Global SharedPreferences stored in the "user_settings" file.
 */
val globalUserSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
}

/**
 * Global SharedPreferences stored in the "flipboard_settings_no_backup" file.
 */
val globalNoBackupSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.context.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE)
}
