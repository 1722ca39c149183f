package app.android.util

import android.app.PendingIntent
import android.os.Build

/** Utilities for obtaining flags when creating a [PendingIntent] */
object PendingIntentFlags {
    /** A shared object to synchronize on */
    val lock = Any()

    /**
     * Appends the flag marking a [PendingIntent] as mutable or immutable to these flags, where the SDK supports it
     * @param mutable Whether the [PendingIntent] should be mutable
     * @see [PendingIntent]
     * @return The resulting pending intent flags
     */
    @JvmStatic
    fun Int.applyMutabilityFlag(mutable: Boolean): Int {
        return this or when {
            // FLAG_MUTABLE only exists from API 31 (S).
            mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
            // This returns from the function with the flags unchanged. No flag is added for
            // mutable intents below S, or for any intent below API 23 (M), where FLAG_IMMUTABLE
            // does not exist.
            mutable || Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> return this
            else -> PendingIntent.FLAG_IMMUTABLE
        }
    }

    /** Returns [flags] with the mutability flag applied, for callers outside this object */
    @JvmName("applyMutabilityFlagTo")
    fun applyMutabilityFlag(flags: Int, mutable: Boolean): Int = flags.applyMutabilityFlag(mutable)
}
