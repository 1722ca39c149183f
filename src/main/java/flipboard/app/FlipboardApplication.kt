package flipboard.app

import android.os.Handler
import android.os.Looper
import app.ads2.DebugLogger
import app.di.FlipboardComponentApplication
import com.flipboard.branch.BranchRepository
import flipboard.service.FlipboardManager

/** The app's Application: the one place that constructs [FlipboardManager], before Hilt injects the rest. */
open class FlipboardApplication : FlipboardComponentApplication() {
    lateinit var branch: BranchRepository

    override fun onCreate() {
        DebugLogger.init(this)
        val mainLooper = Looper.getMainLooper()
        FlipboardManager(this, Handler(mainLooper), mainLooper.thread, null)
        super.onCreate()
    }
}
