/*
 * Turns a push message into a system notification on the general channel, and clears notifications
 * of its group. send drops messages meant for another user or caused by the current user, then
 * takes an id from the clock. It ties three PendingIntents to that id: a tap opens the action URL
 * through the app's link handler (or the launcher activity when there is no URL), a dismissal
 * broadcasts to the clear receiver, and an optional alarm broadcasts to the expiration receiver at
 * expireAt. Each notification send posts joins GROUP, which is how flush finds them.
 */
package notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.android.util.PendingIntentFlags.applyMutabilityFlag
import app.android.util.getColorCompat
import app.res3.ColorIds
import app.res3.ColorRes2
import app.res3.StringRes
import flipboard.model.NotificationMessage
import flipboard.notifications.ClearNotificationReceiver
import flipboard.notifications.NotificationExpirationReceiver
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler

/** Posts a [NotificationMessage] as a system notification that opens the message's action URL in the app. */
object NotificationSender {
    /**
     * send creates this channel the first time it finds it missing.
     */
    private const val CHANNEL_ID = "general_flipboard"
    private const val GROUP = "flipboard_push"

    @JvmStatic
    fun cancel(context: Context, notificationId: Int) {
        // Cancels with a null tag, which matches notifications posted by send, since send gives no
        // tag.
        NotificationManagerCompat.from(context).cancel(notificationId)
    }

    /** Clears the tray of the push notifications the app posted, once the notifications tab has shown what they told. */
    @JvmStatic
    fun flush(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // activeNotifications needs API 23, so on older versions flush does nothing. Cancelling
        // with each entry's own tag and id removes exactly that notification.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.activeNotifications.filter { it.notification.group == GROUP }.forEach { manager.cancel(it.tag, it.id) }
        }
    }

    fun send(context: Context, message: NotificationMessage) {
        // a message for another user of the app (uid), or about what this user did (ignoreUid), is not shown
        val uid = FlipboardManager.instance.currentUser.uid
        // && binds tighter than ||. Worked case with current uid "5": message uid "7" is dropped;
        // uid null with ignoreUid "5" is dropped; both null is shown.
        if (message.uid != null && message.uid != uid || message.ignoreUid != null && message.ignoreUid == uid) {
            return
        }
        val manager = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemManager = context.getSystemService(NotificationManager::class.java)
            if (systemManager?.getNotificationChannel(CHANNEL_ID) == null) {
                systemManager?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, context.getString(StringRes.flipboard_app_title), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
        // an id the receivers take (NotificationExpirationReceiver skips negative ones)
        val notificationId = (System.currentTimeMillis() and Int.MAX_VALUE.toLong()).toInt()
        // the app's link handler opens the link, reports the tap with the usage data and clears the notification
        val usage = Bundle().apply {
            // Milliseconds when the notification was built, sent with the usage data.
            putLong("timeReceived", System.currentTimeMillis())
            message.usage_event_type?.let { putString("usage_event_type", it) }
            message.flab_experiment_id?.let { putString("flab_experiment_id", it) }
            message.flab_cell_id?.let { putString("flab_cell_id", it) }
        }
        // Without an action URL, a tap only launches the app's launcher activity, and that intent
        // carries no usage or id extras. getLaunchIntentForPackage can return null, which the
        // check at 198 covers.
        val openIntent = message.actionURL?.let {
            Intent(Intent.ACTION_VIEW, Uri.parse(it), context, FlipboardUrlHandler::class.java)
                .putExtra("extra_notification_usage", usage)
                .putExtra("extra_notification_id", notificationId)
        } ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
        val contentText = message.getContentText(context)
        // BigTextStyle repeats the text so the expanded notification shows all of it. setGroup
        // puts it in GROUP, which flush relies on.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(ColorIds.notification_icon)
            .setColor(context.getColorCompat(ColorRes2.notification_color))
            .setContentTitle(message.getContentTitle(context))
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setAutoCancel(true)
            .setGroup(GROUP)
        // A null intent leaves the notification with no tap action; it still auto-cancels and can
        // be dismissed.
        if (openIntent != null) {
            builder.setContentIntent(
                PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT.applyMutabilityFlag(false))
            )
        }
        // The notification id is the request code for all three PendingIntents. Each notification
        // therefore gets its own intents and does not overwrite the extras of an earlier one.
        val clearIntent = Intent(context, ClearNotificationReceiver::class.java).putExtra("extra_clear_id", notificationId)
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT.applyMutabilityFlag(false)))
        manager.notify(notificationId, builder.build())
        // An expireAt of 0 or less means the notification never expires.
        if (message.expireAt > 0) {
            // expireAt is in seconds, as the message's other times
            val expireIntent = Intent(context, NotificationExpirationReceiver::class.java).putExtra("extra_notification_id", notificationId)
            // RTC takes wall-clock milliseconds and does not wake the device. For example,
            // expireAt 2000 gives an alarm at 2000000 ms.
            context.getSystemService(AlarmManager::class.java)?.set(AlarmManager.RTC, message.expireAt * 1000,
                PendingIntent.getBroadcast(context, notificationId, expireIntent, PendingIntent.FLAG_UPDATE_CURRENT.applyMutabilityFlag(false)))
        }
    }
}
