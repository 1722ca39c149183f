/*
 * Decides whether a user counts as happy, using values kept in preferences and thresholds from
 * remote config. Those values are the last crash time, detail views since that crash, and recent
 * launch timestamps. It also holds a one-shot pending flag. recordCrash resets the crash time and
 * view count, incrementDetailViews raises the count, recordAppLaunch updates the launch set, and
 * isHappyUser requires all configured thresholds to be met.
 */
package app.ads2

import android.annotation.SuppressLint
import app.android.util.getStringSetOrNull
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs.getGlobalSharedPrefs

object HappyUserTracker {

    private var pendingFlag = false

    // Returns the pending flag and clears it.
    @JvmStatic
    @Synchronized
    fun consumePendingFlag(): Boolean {
        val flag = pendingFlag
        pendingFlag = false
        return flag
    }

    @JvmStatic
    @Synchronized fun setPendingFlag(value: Boolean) {
        pendingFlag = value
    }

    private fun countRecentLaunches(): Int {
        return getGlobalSharedPrefs().getStringSetOrNull("active_user_key_app_launches")?.size ?: 0
    }

    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.prefs
        val settings = AppSettings.getConfigSetting()
        // On the first check with no stored crash time, the current time is saved. The
        // days-since-crash window therefore starts then, and a new user must wait minDays before
        // qualifying.
        var lastCrash = prefs.getLong("happy_user_key_last_crash", 0L)

        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance.prefs
                .edit()
                .putLong("happy_user_key_last_crash", lastCrash)
                .apply()
        }

        val minDays = settings.HappyUserMinimumDaysSinceLastCrash
        val minViews = settings.HappyUserMinimumDetailViewsSinceLastCrash
        val hasOwnLocale = settings.HappyUserHasOwnLocale
        val minLaunches = settings.ActiveUserMinimumAppUsesLastPeriod

        // All four conditions must hold. For example, with minDays 7, at least 604800000 ms must
        // have passed since lastCrash. The locale check is skipped when HappyUserHasOwnLocale is
        // false.
        return System.currentTimeMillis() - lastCrash >= minDays * 86400000L &&
                prefs.getInt("happy_user_key_detail_views_since_last_crash", 0) >= minViews &&
                (!hasOwnLocale || ShareUtils.shouldShowDeleteWarning()) &&
                countRecentLaunches() >= minLaunches
    }

    // Keeps only the launches inside the configured period and adds the current one.
    @JvmStatic
    fun recordAppLaunch() {
        val launches = getGlobalSharedPrefs().getStringSetOrNull("active_user_key_app_launches") ?: emptySet()
        val settings = AppSettings.getConfigSetting()

        // Launch times are stored as epoch-millisecond strings. Entries older than
        // ActiveUserMinimumAppUsesPeriod days are dropped before the current launch is added.
        val recent = launches.map { it.toLong() }
            .filter { System.currentTimeMillis() - it < settings.ActiveUserMinimumAppUsesPeriod * 86400000L }
            .map(Long::toString)
            .toMutableSet()

        recent.add(System.currentTimeMillis().toString())

        FlipboardManager.instance.prefs
            .edit()
            .putStringSet("active_user_key_app_launches", recent)
            .apply()
    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit writes synchronously, while apply writes in the background; clearing the view
        // count restarts that counter from 0.
        FlipboardManager.instance.prefs
            .edit()
            .putLong("happy_user_key_last_crash", System.currentTimeMillis())
            .remove("happy_user_key_detail_views_since_last_crash")
            .commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        val prefs = FlipboardManager.instance.prefs
        val views = prefs.getInt("happy_user_key_detail_views_since_last_crash", 0)
        FlipboardManager.instance.prefs
            .edit()
            .putInt("happy_user_key_detail_views_since_last_crash", views + 1)
            .apply()
    }
}
