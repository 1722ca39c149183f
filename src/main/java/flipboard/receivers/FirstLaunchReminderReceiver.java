/*
 * Drives a reminder notification for users who are not signed in. scheduleReminder reads delays
 * from the config and sets an elapsed-realtime alarm whose PendingIntent targets this receiver
 * with the reminder action. onReceive then either posts the notification and increments a shown
 * counter in prefs, or cancels the alarm once the counter reaches the configured maximum, the user
 * is signed in or the app is visible. Both run on the IO executor under a partial wake lock.
 * cancelAlarm rebuilds the same PendingIntent to stop the alarm.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import app.android.util.ForegroundTracker;
import app.android.util.PendingIntentFlags;

import flipboard.model.ConfigSetting;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import notifications.NotificationSender;
import notification.NotificationPoster;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {

    /**
     * Used as the request code for the alarm PendingIntent; scheduling and both cancel paths must
     * use this same value so that they refer to one alarm.
     */
    private static final int notificationId = 270101;
    /**
     * Counts how many reminders have been posted, for comparison with the configured maximum.
     */
    private static final String PREF_KEY_NOTIFICATION_SHOWN = "pref_times_first_launch_reminder_shown";

    public static void scheduleReminder(Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                ConfigSetting config = FlipboardManager.requireInstance().fetchConfigSync();
                // Multiplied by 1000 to give milliseconds for AlarmManager; for example, 3600
                // becomes 3600000.
                long initialDelay = config.getFirstRunNotificationInitialDelay() * 1000L;
                long repeatDelay = config.getFirstRunNotificationRepeatDelay() * 1000L;

                Intent intent = new Intent(FlipboardManager.requireInstance().getContext(), FirstLaunchReminderReceiver.class);
                intent.putExtra("extra_alarm_action", "action_alarm_reminder");

                // Because AlarmManager matches intents with Intent.filterEquals, scheduling again
                // replaces any earlier alarm for this receiver.
                PendingIntent pIntent = PendingIntent.getBroadcast(FlipboardManager.requireInstance().getContext(), notificationId, intent, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false));
                AlarmManager alarmManager = (AlarmManager) FlipboardManager.requireInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                // A positive repeat delay gives an inexact repeating alarm; zero or negative gives
                // a single alarm. ELAPSED_REALTIME does not wake the device, so the alarm fires
                // when the device is next awake.
                if (repeatDelay > 0) {
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelay, repeatDelay, pIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelay, pIntent);
                }

                logEvent(UsageEvent.EventAction.schedule_notification);
            }
        });
    }

    /**
     * The intent carries no action extra, but filterEquals ignores extras, so this still matches
     * the scheduled alarm. The reminder notification already posted is removed as well. Unlike
     * scheduling, this runs synchronously and without a wake lock.
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(FlipboardManager.requireInstance().getContext(), FirstLaunchReminderReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(FlipboardManager.requireInstance().getContext(), notificationId, intent, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false));
        AlarmManager alarmManager = (AlarmManager) FlipboardManager.requireInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        NotificationSender.cancel(context, NotificationPoster.REMINDER_ID);
    }

    /**
     * Records the referrer at once and logs the click on the IO thread; it leaves the alarm
     * untouched.
     */
    public static void showReminderNotification() {
        FlipboardManager.requireInstance().setReferrer("reminder_notification");
        FlipboardManager.requireInstance().runOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                logEvent(UsageEvent.EventAction.click_notification);
            }
        });
    }

    /**
     * Holds a partial wake lock so the CPU stays on until the task finishes on the IO thread. The
     * release sits in finally, so a throwing task still frees the lock.
     */
    private static void runWithWakeLock(Context context, final Runnable task) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
        wakeLock.acquire();
        Runnable wrap = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    wakeLock.release();
                }
            }
        };

        FlipboardManager.requireInstance().runOnIoRunnable(wrap);
    }

    private static void logEvent(UsageEvent.EventAction action) {
        UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, "reminder")
                .submit();
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                // Intents without the action extra are ignored.
                String extra = intent.getStringExtra("extra_alarm_action");
                if (extra == null) {
                    return;
                }

                ConfigSetting config = FlipboardManager.requireInstance().fetchConfigSync();
                boolean appInForeground = ForegroundTracker.INSTANCE.isVisible();
                boolean isUserSignedIn = FlipboardManager.requireInstance().getCurrentUser().isLoggedIn();

                if (extra.equals("action_alarm_reminder")) {
                    // The count defaults to 0. With a maximum of 3, the reminder shows at counts
                    // 0, 1 and 2, and at 3 the alarm is cancelled.
                    int times = FlipboardManager.requireInstance().getPrefs().getInt(PREF_KEY_NOTIFICATION_SHOWN, 0);
                    boolean shouldShow = times < config.getFirstRunNotificationMaxTimes();
                    if (!shouldShow || isUserSignedIn || appInForeground) { // We only show it while the app isn't in foreground and the user isn't signed in
                        // Rebuilt from the received intent, which matches the scheduled one, so
                        // cancel stops all later repeats. This holds even when the only reason is
                        // that the app is visible.
                        PendingIntent pIntent = PendingIntent.getBroadcast(FlipboardManager.requireInstance().getContext(), notificationId, intent, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false));
                        AlarmManager alarmManager = (AlarmManager) FlipboardManager.requireInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pIntent);

                    } else {
                        logEvent(UsageEvent.EventAction.trigger_notification);
                        new NotificationPoster().show(context, "general_flipboard");
                        // The counter is incremented only after posting, and apply writes it
                        // asynchronously.
                        FlipboardManager.requireInstance().getPrefs().edit().putInt(PREF_KEY_NOTIFICATION_SHOWN, times + 1).apply();
                    }
                }
            }
        });
    }

}
