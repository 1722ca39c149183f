/*
 * Tracks the sections shown by the FlipboardWidgetMedium and FlipboardWidgetSmall home-screen
 * widgets. It maps each widget id to a section remote id in the "widget_state" preferences and
 * schedules periodic refreshes through AlarmManager. Building the manager registers it as the
 * shared instance and subscribes to user changes, and each change rebuilds the section list around
 * the current user's cover stories. AlarmReceiver handles the alarm and the boot or unlock
 * broadcasts, refreshing section defaults and rescheduling when an update is due. Removing widgets
 * releases sections no remaining widget uses and drops the subscription once the list is empty.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import app.ads2.DebugLogger
import app.android.util.PendingIntentFlags.applyMutabilityFlag
import app.android.util.getStringOrNull
import flipboard.app.CoreInitializer
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import app.res3.StringRes
import userstate.UserStateHolder
import widget.WidgetSection
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class FlipboardWidgetManager(private val context: Context) {
    private val widgetSections = mutableListOf<WidgetSection>()
    /**
     * Non-null only while subscribed, and it is the guard that stops observeSections from
     * subscribing twice.
     */
    private var sectionsSubscription: Disposable? = null

    private val logTag = DebugLogger.getOrCreate("widget")

    init {
        // Registered before subscribing, so getInstance already returns this object while
        // observeSections runs.
        setInstance(this)
        observeSections()
    }

    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Runs core initialization before reading FlipboardManager or the companion state
            // below.
            CoreInitializer.initialize(context)

            val widgetManager = getInstance()
            val action = intent.action
            var interval = getUpdateInterval().intervalMillis
            val widgetIds = widgetManager.getWidgetIds()
            // Does nothing when there are no widgets, when the interval is NEVER (0 ms), or when
            // the action is blank.
            if (widgetIds.isNotEmpty() && interval > 0L && !action.isNullOrBlank()) {
                var refreshOverdue = false
                // Check if the time between screen on and the alarm exceeds the interval
                if (Intent.ACTION_BOOT_COMPLETED == action || Intent.ACTION_USER_PRESENT == action) {
                    val now = System.currentTimeMillis()
                    // With no stored timestamp the default is now, so the difference is 0 and no
                    // refresh is forced.
                    val difference = now - getWidgetSharedPrefs().getLong("pref_key_last_widget_alarm_update", now)
                    // For example, with an hourly interval of 3,600,000 ms and a last update
                    // 4,000,000 ms ago, the refresh is overdue. If it was 1,000,000 ms ago, the
                    // interval drops to 2,600,000 and, since the action is not the alarm action,
                    // nothing more happens.
                    if (difference >= interval) {
                        refreshOverdue = true
                    } else {
                        interval -= difference
                    }
                }

                // Update if an update is due or if we were just alarmed
                if (refreshOverdue || "widget_alarm_update" == action) {
                    // The timestamp is written before the stale check, so later boot or unlock
                    // checks measure from this run even if no refresh follows.
                    getWidgetSharedPrefs().edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply()
                    val user = FlipboardManager.instance.currentUser
                    // The refresh and the reschedule happen only when refreshCoverStoriesIfStale
                    // reports true for this interval.
                    if (user.refreshCoverStoriesIfStale(interval)) {
                        for (section in getInstance().widgetSections) {
                            FeedUpdater.refreshSectionDefaults(section.section, true, false)
                        }
                        // scheduleAlarm cancels the matching alarm first, so this replaces the
                        // repeating alarm instead of adding a second one.
                        widgetManager.scheduleAlarm(interval)
                    }
                }
            }
        }
    }

    private fun observeSections() {
        if (sectionsSubscription == null) {
            logTag.d("addSectionsObserver")
            // Every user change releases and rebuilds all sections, so mappings from the previous
            // user do not survive.
            sectionsSubscription = UserStateHolder.events().userChanges().subscribe {
                rebuildSections()

                logTag.d("switch user / reset section")
            }
        }
    }

    /**
     * Rebuild our widget sections based on current widget state
     */
    private fun rebuildSections() {
        // release the current widget sections and start from an empty list
        widgetSections.forEach {
            it.release()
        }
        widgetSections.clear()

        // Every existing widget is pointed at the new user's cover stories, overwriting any
        // earlier per-widget mapping.
        val widgetIds = getWidgetIds()
        if (widgetIds.isNotEmpty()) {
            // if there are any widgets, track cover stories and point every widget at it
            val user = FlipboardManager.instance.currentUser
            val section = user.coverStories
            widgetSections.add(WidgetSection(context, section))
            for (widgetGroupId in widgetIds) {
                val key = "${widgetGroupId}Section"
                getWidgetSharedPrefs().edit().putString(key, FlipboardManager.instance.currentUser.coverStories.remoteId).apply()
            }
        }
    }

    fun ensureObserving() {
        observeSections()
    }

    fun getLogTag(): DebugLogger {
        return logTag
    }

    fun getWidgetIds(): IntArray {
        // Medium ids come first, then small ids, and the result is empty when neither widget is
        // placed.
        return AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java.name)) +
                AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetSmall::class.java.name))
    }

    fun getWidgetSectionId(widgetId: Int): String {
        // A widget with no stored mapping falls back to the current user's cover stories.
        return getWidgetSharedPrefs().getStringOrNull("${widgetId}Section")
                ?: FlipboardManager.instance.currentUser.coverStories.remoteId
    }

    fun getOrCreateWidgetSection(context: Context, widgetId: Int): WidgetSection {
        val sectionId = getWidgetSectionId(widgetId)
        val user = FlipboardManager.instance.currentUser
        // Lookup by remote id lets widgets that show the same section share one WidgetSection.
        var widgetSection = widgetSections.find { it.section.remoteId == sectionId }
        if (widgetSection == null) {
            var section = user.findSectionByRemoteId(sectionId)
            // Used when the current user no longer has the stored section.
            if (section == null) {
                section = user.coverStories
            }
            widgetSection = WidgetSection(context, section)
            widgetSections.add(widgetSection)
        }

        return widgetSection
    }

    fun onWidgetsRemoved(removedWidgetIds: IntArray) {
        val currentWidgetIds = getWidgetIds().toList()
        val removedWidgetIdList = removedWidgetIds.toList()

        // section ids still used by the remaining widgets
        val remainingWidgetSectionIds = currentWidgetIds.minus(removedWidgetIdList).map { getWidgetSectionId(it) }.distinct()

        // release widget sections no longer used by any widget
        val iterator = widgetSections.listIterator()
        while (iterator.hasNext()) {
            val widgetSection = iterator.next()
            if (!remainingWidgetSectionIds.contains(widgetSection.section.remoteId)) {
                widgetSection.release()
                iterator.remove()
            }
        }
        // With no sections left the user-change subscription is dropped, and ensureObserving can
        // restore it.
        if (widgetSections.isEmpty() && sectionsSubscription != null) {
            removeSectionsObserver()
        }
    }

    private fun removeSectionsObserver() {
        sectionsSubscription?.let {
            logTag.d("removeSectionsObserver")
            it.dispose()
            sectionsSubscription = null
        }
    }

    fun scheduleAlarm(timeFromNow: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "widget_alarm_update"
        }

        // The fixed request code and identical intent make every call resolve to the same
        // PendingIntent, which lets cancel remove the previous alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 8276, intent, PendingIntent.FLAG_UPDATE_CURRENT.applyMutabilityFlag(true))

        val interval = getUpdateInterval().intervalMillis
        alarmManager.cancel(pendingIntent)
        if (interval > 0) {
            // The first alarm fires timeFromNow after now on the elapsed clock, and later alarms
            // repeat at the stored interval rather than at timeFromNow.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeFromNow, interval, pendingIntent)
        }
    }

    companion object Companion {
        @SuppressLint("StaticFieldLeak")
        private lateinit var instance: FlipboardWidgetManager

        /**
         * Created only on first use, from FlipboardManager's context.
         */
        private val widgetSharedPrefsLazy = lazy {
            FlipboardManager.instance.context.getSharedPreferences("widget_state", Context.MODE_PRIVATE)
        }

        fun setInstance(instance: FlipboardWidgetManager) {
            Companion.instance = instance
        }

        fun getInstance(): FlipboardWidgetManager {
            // The constructor stores itself through setInstance in init, so the new object needs
            // no assignment here.
            if (!this::instance.isInitialized) FlipboardWidgetManager(FlipboardManager.instance.appContext)
            return instance
        }

        fun getWidgetSharedPrefs(): SharedPreferences {
            return widgetSharedPrefsLazy.value
        }

        fun setUpdateInterval(newInterval: UpdateInterval) {
            // NEVER stores 0 and schedules nothing, while the other values start the first alarm
            // one full interval from now.
            val interval = newInterval.intervalMillis

            getWidgetSharedPrefs().edit().putLong("pref_key_widget_update_interval_millis", interval).apply()
            if (interval > 0) {
                getInstance().scheduleAlarm(interval)
            }
        }

        fun getUpdateInterval(): UpdateInterval {
            // The default of -1 matches no entry, so an unset preference reads as NEVER, as does
            // any stored value that matches no entry.
            val intervalMillis = getWidgetSharedPrefs().getLong("pref_key_widget_update_interval_millis", -1)
            return UpdateInterval.values().find { it.intervalMillis == intervalMillis } ?: UpdateInterval.NEVER
        }

        /**
         * intervalMillis is both the stored preference value and the alarm period, and 0 means no
         * updates.
         */
        enum class UpdateInterval(val displayNameResId: Int, val intervalMillis: Long) {
            NEVER(StringRes.widget_update_never, 0),
            HOURLY(StringRes.widget_update_hourly, TimeUnit.HOURS.toMillis(1)),
            DAILY(StringRes.widget_update_daily, TimeUnit.DAYS.toMillis(1))
        }
    }
}
