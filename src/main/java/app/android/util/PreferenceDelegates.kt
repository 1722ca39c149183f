package app.android.util

import android.content.SharedPreferences

/** Creates a [PreferenceProperty] to hold a [Boolean] value */
fun SharedPreferences.booleanPreference(name: String? = null, defaultValue: Boolean = false): PreferenceProperty<Boolean> = PreferenceDelegate(
    sharedPreferences = this,
    name = name,
    defaultValue = defaultValue,
    get = { prefs, key, defaultVal -> prefs.getBoolean(key, defaultVal) },
    set = { prefs, key, value -> prefs.putBoolean(key, value) }
)

/** Creates a [PreferenceProperty] to hold a [Long] value */
fun SharedPreferences.longPreference(name: String? = null, defaultValue: Long = -1): PreferenceProperty<Long> = PreferenceDelegate(
    sharedPreferences = this,
    name = name,
    defaultValue = defaultValue,
    get = { prefs, key, defaultVal -> prefs.getLong(key, defaultVal) },
    set = { prefs, key, value -> prefs.putLong(key, value) }
)

/** Creates a [PreferenceProperty] to hold a nullable [String] value */
fun SharedPreferences.stringPreference(name: String? = null, defaultValue: String? = null): PreferenceProperty<String?> = PreferenceDelegate(
    sharedPreferences = this,
    name = name,
    defaultValue = defaultValue,
    get = { prefs, key, defaultVal -> prefs.getString(key, defaultVal) },
    set = { prefs, key, value -> prefs.putString(key, value) }
)
