/*
 * Base for notifications whose content is built asynchronously. A subclass supplies
 * buildNotification as an Observable. show makes sure the channel exists on Android O and later,
 * subscribes on the io scheduler, and posts each emitted notification on the main thread under the
 * id given to the constructor. A failing Observable is logged with that id and never reaches the
 * caller.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.res3.StringRes
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** A system notification with a fixed id, built in the background and posted on the given channel. */
abstract class UsageEventFactory(private val notificationId: Int) {
    /**
     * Called by show with the application context. Each notification emitted is posted under the
     * same id, so a later one replaces an earlier one.
     */
    abstract fun buildNotification(context: Context, channel: String): Observable<Notification>

    fun show(context: Context, channelId: String) {
        // The subscription can outlive the caller, so it holds only the application context.
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemManager = appContext.getSystemService(NotificationManager::class.java)
            if (systemManager?.getNotificationChannel(channelId) == null) {
                systemManager?.createNotificationChannel(
                    NotificationChannel(channelId, appContext.getString(StringRes.flipboard_app_title), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
        // show does not keep the returned Disposable, so the work runs until the Observable
        // completes or fails.
        buildNotification(appContext, channelId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { notification -> NotificationManagerCompat.from(appContext).notify(notificationId, notification) },
                { error -> android.util.Log.w("UsageEventFactory", "notification $notificationId not posted", error) }
            )
    }
}
