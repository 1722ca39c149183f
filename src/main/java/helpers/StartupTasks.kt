package helpers

import android.content.Context
import flipboard.service.InstallReferrerTracker

/** Work started once when the app starts, after the user and network are set up. */
object StartupTasks {
    private lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun start() {
        InstallReferrerTracker.start(context)
    }
}
