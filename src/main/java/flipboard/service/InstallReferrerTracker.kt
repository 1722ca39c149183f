/*
 * Reads the Play install referrer once per install and turns its query parameters into stored
 * preferences and a usage event. start subscribes to foreground events unless the read flag is
 * set. The first activity start opens a referrer connection and drops the subscription, after
 * which InstallReferrerListener calls forwardReferrer. A short link found in the referrer within
 * an hour of install begin is lengthened on an I/O thread, and the result or error is pushed into
 * UserStateHolder.subject.
 */
package flipboard.service

import android.content.Context
import androidx.core.content.edit
import com.android.installreferrer.api.InstallReferrerClient
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent
import app.android.util.ForegroundTracker
import app.android.util.ForegroundTracker.ActivityEvent
import app.android.util.ForegroundTracker.ActivityEvent.ActivityStarted
import app.android.util.subscribeOnIo
import events.EditionChangedEvent
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import userstate.UserStateHolder
import app.ads2.FlipLog
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

object InstallReferrerTracker {
    internal val logger = FlipLog.getOrCreate("install_referrer")
    internal const val PREFERENCE_NAME = "pref_install_referrer_is_read"
    private val REFERRER_TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(1)
    private var disposable: Disposable? = null

    internal fun String.forwardReferrer(start: Long) {
        logger.d { "query string: $this" }
        val queryString = this
        // Prefixing a store URL lets OkHttp parse the bare referrer query; if it does not parse,
        // nothing below runs.
        val parsed = "https://play.google.com/store/apps/details?$queryString".toHttpUrlOrNull()
        if (parsed != null) {
            // Example: a start of 1,000,000 ms accepts the link until 4,600,000 ms; the UTM
            // logging below runs even after the window has passed.
            if (System.currentTimeMillis() <= start + REFERRER_TIMEOUT_MILLIS) {
                parsed.queryParameter("flipit")?.let { flipit ->
                    if (!flipit.isNullOrBlank()) {
                        logger.d { "short.example URL: $flipit" }
                        GlobalPrefs.getGlobalSharedPrefs().edit { putString(rx.ReferralLinks.FLIPIT_URL_KEY, flipit) }
                        FlipboardManager.instance.flapClient
                            .lengthenUrl(flipit)
                            .subscribeOnIo()
                            .doOnNext(::onLengthenedUrl)
                            .doOnError(::onLengthenError)
                            .subscribe(EditionChangedEvent())
                    }
                }
            }
            // Log info from install referrer url
            val campaign = parsed.queryParameter("utm_campaign")
            val source = parsed.queryParameter("utm_source")
            val medium = parsed.queryParameter("utm_medium")
            // Any exception while building or submitting the event is swallowed, so the preference
            // writes below still happen.
            try {
                val event = UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                event.set(UsageEvent.CommonEventData.target_id, campaign)
                event.set(UsageEvent.CommonEventData.type, parsed.queryParameter("utm_content"))
                event.set(UsageEvent.CommonEventData.item_type, parsed.queryParameter("utm_term"))
                event.set(UsageEvent.CommonEventData.source, source)
                event.set(UsageEvent.CommonEventData.method, medium)
                event.set(UsageEvent.CommonEventData.url, parsed.queryParameter("flipit"))
                event.submit()
            } catch (ignored: Exception) {
            }

            // For this medium, store the source as the installed version.
            if ("seneca" == medium && !source.isNullOrBlank()) {
                FlipboardManager.instance.clearInstalledVersion()
                GlobalPrefs.getGlobalSharedPrefs().edit {
                    putString("installed_version", source)
                }
            }

            GlobalPrefs.getGlobalSharedPrefs().edit {
                if ("briefing" == source) putBoolean("from_briefing", true)
                // A null campaign removes the key, since putString with null acts as a remove.
                putString("campaign", campaign)
            }
        }
    }

    private fun onLengthenedUrl(lengthenUrlResponse: LengthenURLResponse) {
        logger.d { "lengthen URL response: $lengthenUrlResponse" }
        GlobalPrefs.getGlobalSharedPrefs().edit {
            putString("key_playstore_flipit_redirect", lengthenUrlResponse.toString())
        }
        // Emits the response and then completes the subject, ending its stream for observers.
        UserStateHolder.subject.run {
            onNext(lengthenUrlResponse)
            onComplete()
        }
    }


    private fun onLengthenError(throwable: Throwable) {
        // Signals the failure as a terminal error on the same subject.
        UserStateHolder.subject.onError(throwable)
    }

    private fun isConnected(it: ActivityEvent) = it is ActivityStarted

    /**
     * Starts the referrer connection, then disposes the foreground subscription so later activity
     * starts do not open more connections.
     */
    private fun disposeClient(context: Context, event: ActivityEvent) {
        startInstallReferrerConnection(context)
        disposable?.dispose()
        disposable = null
    }

    private fun startInstallReferrerConnection(context: Context) {
        val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(InstallReferrerListener(referrerClient))
    }

    fun start(context: Context) {
        val preferences = GlobalPrefs.getGlobalNoBackupSharedPrefs()
        // The listener sets this flag after a successful read, so later app starts skip the
        // lookup.
        if (preferences.getBoolean(PREFERENCE_NAME, false)) {
            return
        }
        disposable = ForegroundTracker.events
            .filter(::isConnected)
            .doOnNext { disposeClient(context, it) }
            .subscribeWith(EditionChangedEvent())
    }
}
