package ki

import flipboard.service.GlobalPrefs

/** The NGL (scrolling feed) experiment: enabled by a link or by the user opting in, kept in the global preferences. */
object NglExperiment {
    private const val PREF_ENABLED = "pref_key_ngl_experiment_enabled"
    private const val PREF_OPTED_IN = "pref_key_ngl_opted_in"

    @JvmStatic
    var isEnabled: Boolean
        get() = GlobalPrefs.getGlobalSharedPrefs().getBoolean(PREF_ENABLED, false) || isOptedIn()
        set(value) {
            GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_ENABLED, value).apply()
        }

    @JvmName("isEnabledNow")
    fun isEnabled(): Boolean = isEnabled

    @JvmStatic
    fun isOptedIn(): Boolean = GlobalPrefs.getGlobalSharedPrefs().getBoolean(PREF_OPTED_IN, false)

    @JvmStatic
    fun setOptedIn(optedIn: Boolean) {
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_OPTED_IN, optedIn).apply()
    }
}
