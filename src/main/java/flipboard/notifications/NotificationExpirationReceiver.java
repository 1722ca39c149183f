/*
 * Cancels the notification named by extra_notification_id after core initialization, running
 * directly on the receiving thread.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.app.CoreInitializer;

import notifications.NotificationSender;

public class NotificationExpirationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CoreInitializer.initialize(context);
        int notificationId = intent.getIntExtra("extra_notification_id", -1);
        // A missing extra gives -1, which this guard skips.
        if (notificationId >= 0) {
            NotificationSender.cancel(context, notificationId);
        }
    }
}
