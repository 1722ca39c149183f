package app.android.util

import kotlin.properties.ReadWriteProperty

/** A property that can read and write to application preferences */
interface PreferenceProperty<T> : ReadWriteProperty<Any?, T>
