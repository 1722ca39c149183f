package app.ads2

import android.app.Application
import com.microsoft.appcenter.crashes.Crashes
import lg.b_2

object AppCenterCrashes {
    // Registers the crash listener, then starts crash reporting with the given secret.
    @JvmStatic
    fun initialize(application: Application, appSecret: String) {
        Crashes.Q(AdditionalInfoProvider())
        b_2.t(application, appSecret, Crashes::class.java)
    }
}
