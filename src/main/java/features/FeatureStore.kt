package features

import android.content.SharedPreferences

/** Debug overrides of feature flags, kept in the app's preferences. */
object FeatureStore {
    private var preferences: SharedPreferences? = null

    @JvmStatic
    fun init(preferences: SharedPreferences) {
        this.preferences = preferences
    }

    @JvmStatic
    fun isOverridden(key: String): Boolean = preferences?.contains(key) ?: false

    @JvmStatic
    fun isEnabled(key: String, default: Boolean): Boolean = preferences?.getBoolean(key, default) ?: default
}
