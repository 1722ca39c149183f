/*
 * Passes crash-reporting startup to AppCenterCrashes with the given app secret.
 */
package app.ads2

import android.app.Application

object CrashReportingInit {
    @JvmStatic
    fun initialize(application: Application, appSecret: String) {
        AppCenterCrashes.initialize(application, appSecret)
    }
}
