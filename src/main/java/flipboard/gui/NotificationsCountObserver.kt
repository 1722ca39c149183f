/*
 * Listens to the user event bus and reacts to two event types. A SectionTitleTask opens a magazine
 * board for its section, and a UserSession passes the current user's unread count to the given
 * callback.
 */
package flipboard.gui

import app.ads2.bindTo
import app.android.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.createMagazineBoard
import flipboard.service.FlipboardManager
import flipboard.service.SectionTitleTask
import flipboard.service.UserHolder
import flipboard.service.UserSession
import flipboard.service.User2 as UserSession2

object NotificationsCountObserver {

    private fun pickNotificationEvents(event: UserHolder) = event is SectionTitleTask || event is UserSession

    private fun onEvent(activity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit, event: UserHolder) {
        if (event is SectionTitleTask) {
            createMagazineBoard(activity, event.section, event.rootTopicId, event.title)
        } else if (event is UserSession) {
            onNotificationsCountChanged.invoke(FlipboardManager.instance.currentUser.unreadCount)
        }
    }

    /**
     * Observes the event bus and either calls [createMagazineBoard] for a [SectionTitleTask] event or passes the
     * current user's unread count to [onNotificationsCountChanged] for a [UserSession] event.
     */
    fun observeNotificationsCount(activity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit) {
        // Events are filtered before the switch to the main thread, so onEvent, which touches the
        // activity and the callback, runs on the main thread. The stream is tied to the activity
        // through bindTo.
        UserSession2.eventBus.events()
                .filter(::pickNotificationEvents)
                .bindTo(activity)
                .observeOnMainThread()
                .doOnNext { onEvent(activity, onNotificationsCountChanged, it) }
                .subscribe()
    }
}
