/*
 * Posts one reminder notification that opens the first-launch screen, tagged with the source
 * "reminder_notification". On Android O and later it first makes sure the channel exists, naming
 * it with the app title at default importance. The notification takes its title and text from
 * string resources and goes away when tapped. REMINDER_ID is both the notification id and the
 * PendingIntent request code, so calling show again replaces the reminder on screen instead of
 * adding a second one.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.android.util.PendingIntentFlags.applyMutabilityFlag
import app.res3.ColorIds
import app.res3.StringRes
import flipboard.util.ActivityIntents

/** Posts the reminder to finish setting up the app (notification 4), which opens the first-launch screen. */
class NotificationPoster {
    fun show(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemManager = context.getSystemService(NotificationManager::class.java)
            // Channels exist only from API 26. The null check creates the channel on the first
            // call only, so later calls leave it as it is.
            if (systemManager?.getNotificationChannel(channelId) == null) {
                systemManager?.createNotificationChannel(
                    NotificationChannel(channelId, context.getString(StringRes.flipboard_app_title), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
        val intent = ActivityIntents.createFirstLaunchIntent(context, "reminder_notification")
        // With request code REMINDER_ID and FLAG_UPDATE_CURRENT, a repeat call reuses the same
        // PendingIntent and updates it with the new intent's extras.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(ColorIds.notification_icon)
            .setContentTitle(context.getString(StringRes.onboarding_tune_personalization_title))
            .setContentText(context.getString(StringRes.onboarding_tune_personalization_message))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, REMINDER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT.applyMutabilityFlag(false)))
        NotificationManagerCompat.from(context).notify(REMINDER_ID, builder.build())
    }

    companion object {
        /**
         * Notification id of the reminder, also used as the request code of its PendingIntent.
         */
        const val REMINDER_ID = 4
    }
}
