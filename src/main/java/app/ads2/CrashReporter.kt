package app.ads2

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
    /**
     * Records caught exceptions to Firebase Crashlytics for remote alerting & diagnostics.
     *
     * The provided exception is recorded as a new error, with its stacktrace shown in Crashlytics.
     * A given key/value pair can be optionally attached to all subsequent crash reports (until the
     * app restarts or the key is updated).
     * This should only be used for exceptions caught & handled by the app, for crashes that are
     * ignored &/or that closed the app, Crashlytics already records this by default.
     */
    @JvmStatic
    fun recordException(
        throwable: Throwable, extraInfo: String? = null
    ) {
        FirebaseCrashlytics.getInstance().also {
            if (extraInfo != null) {
                // The key stays on all later reports; a null extraInfo leaves any earlier value in
                // place.
                it.setCustomKey("extraInfo", extraInfo)
            }
            it.recordException(throwable)
        }
    }

    /**
     * Same as recordException, with the same default.
     */
    @JvmStatic
    fun report(throwable: Throwable, extraInfo: String? = null) = recordException(throwable, extraInfo)
}
