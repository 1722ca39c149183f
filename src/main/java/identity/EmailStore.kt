/*
 * Reads, writes and removes one email string in the no-backup global preferences.
 */
package identity

import flipboard.service.GlobalPrefs

/** Keeps the signed-in Flipboard account's email address in the no-backup preferences. */
object EmailStore {
    private const val KEY_EMAIL = "user_email"

    @JvmStatic
    fun saveEmail(email: String?) {
        // apply() commits in the background. Passing null to putString removes the key, the same
        // as clearEmail.
        GlobalPrefs.getGlobalNoBackupSharedPrefs().edit().putString(KEY_EMAIL, email).apply()
    }

    @JvmStatic
    fun getEmail(): String? = GlobalPrefs.getGlobalNoBackupSharedPrefs().getString(KEY_EMAIL, null)

    @JvmStatic
    fun clearEmail() {
        GlobalPrefs.getGlobalNoBackupSharedPrefs().edit().remove(KEY_EMAIL).apply()
    }
}
