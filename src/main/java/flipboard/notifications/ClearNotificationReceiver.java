/*
 * Cancels one notification, named by the extra_clear_id extra, after initializing the app core.
 * The work is posted to the main looper, so it runs on the main thread after onReceive has
 * returned.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import flipboard.app.CoreInitializer;

import notifications.NotificationSender;

public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CoreInitializer.initialize(context);
                // A missing extra gives -1, which is passed to cancel without a check.
                int notificationId = intent.getIntExtra("extra_clear_id", -1);
                NotificationSender.cancel(context, notificationId);
            }
        });

    }
}
