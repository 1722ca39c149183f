package app.android.util

import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * A delegate for access to preferences using a property delegation pattern
 *
 * @param T The type of preference
 * @param sharedPreferences The preferences provider
 * @param name The name of the preference, or `null` to use the property's name
 * @param defaultValue The default value when no preference could be obtained
 * @param get A snippet which gets the preference from the [sharedPreferences]
 * @param set A snippet which saves the value to a [SharedPreferences.Editor]
 */
internal class PreferenceDelegate<T>(
    private val sharedPreferences: SharedPreferences,
    private val name: String?,
    private val defaultValue: T,
    private val get: (sharedPreferences: SharedPreferences, key: String, defaultValue: T) -> T,
    private val set: (editor: SharedPreferences.Editor, key: String, value: T) -> SharedPreferences.Editor
) : PreferenceProperty<T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The key is resolved on every access. With a null name, renaming the property changes the
        // stored key, and earlier values are no longer read.
        val key = name ?: property.name
        return get(sharedPreferences, key, defaultValue)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val key = name ?: property.name
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The next getValue already sees the new value.
        sharedPreferences.edit().run {
            set(this, key, value).apply()
        }
    }
}
