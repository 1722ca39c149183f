/*
 * Opens three private SharedPreferences files from the app context, each on first access through a
 * lazy property, and returns the same instance afterwards. Static accessors expose them to Java.
 * default() and getPrefs() return the "flipboard_settings" file, while getSharedPreferences()
 * returns the no-backup file. The first access of each property needs FlipboardManager's app
 * context to be ready.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's global SharedPreferences files.
 */
object GlobalPrefs {
    /**
     * Global SharedPreferences stored in the "flipboard_settings" file.
     */
    @get:JvmName("globalSharedPrefs")
    val globalSharedPrefs: SharedPreferences by lazy {
        // Kotlin's lazy is synchronized by default, so concurrent first reads open this file once.
        FlipboardManager.getInstance().appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
    }

    /**
     * Global SharedPreferences stored in the "user_settings" file.
     */
    @get:JvmName("globalUserSharedPrefs")
    val globalUserSharedPrefs: SharedPreferences by lazy {
        FlipboardManager.getInstance().appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
    }

    /**
     * Global SharedPreferences stored in the "flipboard_settings_no_backup" file.
     */
    @get:JvmName("globalNoBackupSharedPrefs")
    val globalNoBackupSharedPrefs: SharedPreferences by lazy {
        FlipboardManager.getInstance().appContext.getSharedPreferences("flipboard_settings_no_backup", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getGlobalSharedPrefs(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun getGlobalUserSharedPrefs(): SharedPreferences = globalUserSharedPrefs

    @JvmStatic
    fun getGlobalNoBackupSharedPrefs(): SharedPreferences = globalNoBackupSharedPrefs

    @JvmStatic
    fun default(): SharedPreferences = globalSharedPrefs

    @JvmStatic
    fun getPrefs(): SharedPreferences = globalSharedPrefs

    /**
     * Returns the "flipboard_settings_no_backup" file, not the "flipboard_settings" file that
     * default() and getPrefs() return.
     */
    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = globalNoBackupSharedPrefs
}
