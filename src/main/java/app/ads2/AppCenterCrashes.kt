package app.ads2

import android.app.Application
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.AppCenter

/**
 * Holds no state, and each call registers the listener and starts App Center again.
 */
object AppCenterCrashes {
    // Registers the crash listener, then starts crash reporting with the given secret.
    @JvmStatic
    fun initialize(application: Application, appSecret: String) {
        Crashes.setListener(AdditionalInfoProvider())
        AppCenter.start(application, appSecret, Crashes::class.java)
    }
}
