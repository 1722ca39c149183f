/*
 * Runs the first-launch cover screen, whose continue button sends an exit event and then sends
 * signed-in users onward and everyone else to topic picking. onResume logs an enter event with a
 * stored view count, which a foreground-event subscription raises whenever this activity starts.
 * When the launch intent asks for it, the activity also waits for a lengthened referral link and
 * opens it only if it arrives within two seconds. Leaving during first launch schedules a
 * reminder, and resuming cancels the pending reminder alarm.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import flipboard.gui.PartialUnderlineIntroView
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent
import app.android.util.ForegroundTracker
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import userstate.UserStateHolder
import app.ads2.FlipLog
import app.ads2.LinkOpener
import app.ads2.SignInFlowHelper
import app.ads2.bindToActivity

/**
 * Cover screen of the first launch flow, with a "Continue" button.
 */
class FirstLaunchCoverActivity : FirstLaunchCoverActivityBase() {
    private val viewModel: FirstLaunchCoverViewModel by viewModels()
    private var navFrom: String? = null
    private var partnerId: String? = null
    /**
     * Lazy, so the view model is first read on use, and fixed for the activity's lifetime, so
     * enter and exit events share one category even if the repository becomes initialized later.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchAvailable) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    private fun submitExitAndNavigate() {
        // Marks the exit as successful; nav_from and partner_id come from the launch intent and
        // may be null.
        val exit = UsageEvent.create(UsageEvent.EventAction.exit, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, "cover")
            set(UsageEvent.CommonEventData.success, 1)
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
        }
        exit.submit()
        if (UserStateHolder.isSignedIn()) {
            // Signed-in users go wherever UserStateHolder.navigate sends them, with an empty
            // origin when none was given; everyone else goes to topic selection.
            UserStateHolder.navigate(this, navFrom ?: "")
        } else {
            TopicPickerActivity.start(this)
        }
    }

    override fun getPageName(): String = "firstlaunch_cover"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = PartialUnderlineIntroView(this)
        lockEnabled = false
        view.continueButton.setOnClickListener(this::onContinueClick)
        setContentView(view)

        // Counts each start of this exact activity as a view; onResume reads the count and sends
        // it with the enter event, and bindToActivity ties the subscription to this activity.
        ForegroundTracker.events
        .filter { event -> event.isOwnAppOpen() }
        .doOnNext { incrementAppViewCount(it) }
        .bindToActivity(this)
        .subscribe()

        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.showReminderNotification()
            // Removing the extra keeps this one-time notification from being shown again for the
            // same intent object.
            intent.removeExtra("extra_from_reminder_notification")
        }
        navFrom = intent.getStringExtra("flipboard_nav_from")
        partnerId = intent.getStringExtra("usage_partner_id")
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Taken before subscribing, so the two-second window in handleLengthenedUrl is
            // measured from this point.
            val start = SystemClock.elapsedRealtime()
            // Subscribed on the IO scheduler with results delivered on the main thread, where the
            // link is opened and the activity finished; errors go to ignoreError.
            UserStateHolder.lengthenedSubject.subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { handleLengthenedUrl(start, it) }
                .doOnError { e -> ignoreError(e) }
                .bindToActivity(this)
                .subscribe()
        }
    }

    private fun handleLengthenedUrl(start: Long, it: LengthenURLResponse) {
        val duration = SystemClock.elapsedRealtime() - start
        when {
            // A response arriving 1500 ms after subscribing opens the resolved link and closes the
            // cover, and exactly 2000 ms still counts as in time; one at 2500 ms only logs and
            // leaves the user on the cover.
            duration <= 2000 -> {
                //link resolved in time open resolved deeplink
                LinkOpener.openResolvedLink(this, it.result, "firstlaunch", null)
                finish()
            }
            else -> {
                if (FlipLog.main.isEnabled) {
                    Log.i(FlipLog.flipTag, "FirstLaunchCoverActivity handle timeout")
                }
            }
        }
    }

    private fun ignoreError(e: Throwable) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checked at destroy so a user who leaves mid-flow still gets a reminder; onResume cancels
        // the alarm if they return.
        if (FlipboardManager.instance.isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this)
        }
    }

    override fun onResume() {
        super.onResume()
        SignInFlowHelper.handleIntentDialogs(this)
        FirstLaunchReminderReceiver.cancelAlarm(this)
        // Defaults to 0 when nothing is stored; incrementAppViewCount writes the same key.
        val viewCount = GlobalPrefs.globalSharedPrefs.getInt("app_view_count", 0)
        val enter = UsageEvent.create(UsageEvent.EventAction.enter, eventCategory).apply {
            set(UsageEvent.CommonEventData.type, "cover")
            set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
            set(UsageEvent.CommonEventData.view_count, viewCount)
        }
        enter.submit()
        // The same origin and view count are also logged to Firebase Analytics as source and
        // quantity.
        FlipboardManager.instance.firebaseAnalytics.logEvent("first_launch_cover", Bundle().apply {
            putString("source", navFrom)
            putInt("quantity", viewCount)
        })
    }

    private fun incrementAppViewCount(it: ForegroundTracker.ActivityEvent) {
        var appViewCount = GlobalPrefs.globalSharedPrefs.getInt("app_view_count", 0)
        // The pre-increment stores the raised value, for example 3 becomes 4; apply writes the
        // preference asynchronously.
        GlobalPrefs.globalSharedPrefs.edit().putInt("app_view_count", ++appViewCount).apply()
    }

    /**
     * Matches only start events whose activity is this exact instance (reference equality), so
     * starts of other activities are not counted.
     */
    private fun ForegroundTracker.ActivityEvent.isOwnAppOpen() = this is ForegroundTracker.ActivityEvent.ActivityStarted && this.activity === this@FirstLaunchCoverActivity

    /**
     * Takes the clicked view only so the method reference fits the click listener signature.
     */
    private fun onContinueClick(ignored: View) {
        submitExitAndNavigate()
    }
}
