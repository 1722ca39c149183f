package app.ads2

import flipboard.service.GlobalPrefs

/**
 * Persisted registry for "seen" user comms, backed by the global shared preferences.
 */
object UserCommSeenStore {

    /**
     * Each id gets its own preference key, so marking one comm seen leaves the others unaffected.
     */
    private fun seenKey(id: String) = "has_seen_user_comm_$id"

    /**
     * Ids that were never stored read as unseen.
     */
    fun hasSeen(id: String): Boolean =
        GlobalPrefs.getGlobalSharedPrefs().getBoolean(seenKey(id), false)

    fun setSeen(id: String, seen: Boolean) {
        // apply() writes to disk asynchronously.
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean(seenKey(id), seen).apply()
    }

}
