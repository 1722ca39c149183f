package app.android.util

import android.app.Activity
import events.EventBus

/** Tracks the foregrounding or backgrounding of the application */
object ForegroundTracker {
    /** The number of activities that are currently visible */
    private var startedCount = 0

    /** Events sent when an activity is visibly started or stopped */
    private val eventRelay = EventBus<ActivityEvent>()

    //region ActivityEvent
    /** Possible visibility events for an activity */
    sealed class ActivityEvent(val activity: Activity?) {
        /** Event given when an activity is started, becoming visible */
        class ActivityStarted(activity: Activity?) : ActivityEvent(activity)

        /** Event given when an activity is stopped, no longer being visible */
        class ActivityStopped(activity: Activity?) : ActivityEvent(activity)
    }
    //endregion

    //region Events
    /** Events sent when an activity is visibly started or stopped */
    val events: io.reactivex.rxjava3.core.Observable<ActivityEvent>
        get() = eventRelay.events()

    /** Whether or not the app is currently in the foreground */
    val isVisible: Boolean
        get() = startedCount != 0
    //endregion

    //region Event Emitters
    /** Emits a [ActivityEvent] indicating an [activity] has been stopped */
    private fun emitStopped(activity: Activity?) {
        eventRelay.post(ActivityEvent.ActivityStopped(activity))
    }

    /** Emits a [ActivityEvent] indicating an [activity] has been started */
    private fun emitStarted(activity: Activity?) {
        eventRelay.post(ActivityEvent.ActivityStarted(activity))
    }
    //endregion

    //region Stop Delay
    /** Decrements the started count, emitting a stop event if nothing remains started */
    private fun onDelayedStop() {
        // The count drops only after the delay. A start that arrives within 300 ms increments it
        // first, so a quick switch between activities never reaches zero.
        if (--startedCount == 0) {
            // A delayed stop is not tied to any activity, so the event carries null.
            emitStopped(null)
        }
    }

    /** Schedules [onDelayedStop] to run after 300 milliseconds */
    fun scheduleDelayedStop() {
        BottomSheetUtil.postDelayed(300) { onDelayedStop() }
    }
    //endregion

    //region Lifecycle Events
    /** Handles when the application has started without an activity */
    fun onStartedWithoutActivity() {
        // The start event fires only on the 0 to 1 transition. Later starts only add to the count.
        if (startedCount == 0) {
            emitStarted(null)
        }
        ++startedCount
    }

    /**
     * Marks an activity as having started
     * @return Whether the app has just come into the foreground
     */
    fun onActivityStarted(activity: Activity): Boolean {
        // True when nothing was counted before this start, meaning the app is coming into the
        // foreground.
        val willAppBeInBackground = startedCount == 0
        if (willAppBeInBackground) {
            emitStarted(activity)
        }
        // Increments only after the check, so the check sees the count from before this activity.
        ++startedCount
        return willAppBeInBackground
    }

    /**
     * Marks an activity as having stopped
     * @return Whether the app is now in the background
     */
    @Synchronized
    fun onActivityStopped(activity: Activity): Boolean {
        // Each stop must pair with an earlier start. The stop event fires only when the count
        // reaches zero.
        --startedCount
        if (startedCount == 0) {
            emitStopped(activity)
            return true
        }
        return false
    }
    //endregion
}
