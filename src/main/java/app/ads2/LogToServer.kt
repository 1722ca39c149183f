package app.ads2

/** Reports a handled error, with what the app was doing, to the crash reporting server. */
fun logToServer(throwable: Throwable, message: String?) {
    CrashReporter.recordException(throwable, message)
}
