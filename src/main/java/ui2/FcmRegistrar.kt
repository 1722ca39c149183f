/*
 * Routes Firebase Cloud Messaging tokens and data messages either to an in-process event queue or
 * to flap, depending on whether the current user is local-only. Token work runs through callback
 * classes handed to getFcmToken. Registration calls registerNotification on an IO scheduler,
 * guarded by the shared registering and fcmRegisteredWithFlap flags. Unregistration calls
 * unregisterNotification for a user with a uid. onNewToken and onUserChanged clear
 * fcmRegisteredWithFlap before re-registering, so the guard lets a new request through.
 */
package ui2

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import events.EditionChangedEvent
import events.Page
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.User
import json.JsonUtil
import notifications.NotificationSender
import app.android.util.booleanPreference
import io.reactivex.rxjava3.schedulers.Schedulers
import app.ads2.DebugLogger
import app.ads2.LauncherIconManager
import util.NotificationHandler

object FcmRegistrar {
    private val log = DebugLogger.getOrCreate("fcm")

    /**
     * True while a registerNotification request is in flight; a token callback arriving meanwhile
     * starts no second request.
     */
    private var registering: Boolean = false

    /**
     * When true, onMessageReceived drops messages that would otherwise go to NotificationSender;
     * queued messages for local-only users are unaffected.
     */
    private var suppressNotifications: Boolean = false

    /**
     * Stored through the global shared preferences delegate; set true only by
     * onRegisteredWithFlap, and reset to false by onNewToken and onUserChanged.
     */
    var fcmRegisteredWithFlap by GlobalPrefs.globalSharedPrefs.booleanPreference()

    /**
     * Receives TokenEvent, DataMessageEvent and UserTokenEvent posts; this object only writes to
     * it.
     */
    private val eventQueue = Page<PushEvent>()

    /**
     * Converts a map of data values to a [NotificationMessage].
     *
     * @param message A map of data to convert.
     * @return A notification message object.
     */
    private fun parseNotificationMessage(message: Map<String, String>): NotificationMessage {
        val notification = NotificationMessage()
        notification.uid = message["uid"]
        notification.title = message["title"]
        notification.alert = message["alert"]
        notification.actionURL = message["actionURL"]
        notification.ignoreUid = message["ignoreUid"]
        notification.smallImage = message["smallImage"]
        notification.largeImage = message["largeImage"]
        // A non-numeric dateSent such as "abc" is logged and skipped, leaving dateSent at its
        // default while the other fields still parse.
        try {
            message["dateSent"]?.let { notification.dateSent = it.toLong() }
        } catch (e: NumberFormatException) {
            if (DebugLogger.main.isEnabled) {
                Log.w(DebugLogger.tag, "notification dateSent is not a number", e)
            }
        }
        notification.usage_event_type = message["usage_event_type"]
        notification.flab_cell_id = message["flab_cell_id"]
        notification.flab_experiment_id = message["flab_experiment_id"]
        try {
            message["expireAt"]?.let { notification.expireAt = it.toLong() }
        } catch (e: NumberFormatException) {
            if (DebugLogger.main.isEnabled) {
                Log.w(DebugLogger.tag, "notification expireAt is not a number", e)
            }
        }
        // The group value is parsed as JSON; when it is absent or fromJson yields null, the
        // notification keeps its default group.
        val groupJson = message["group"]
        if (groupJson != null) {
            val group = JsonUtil.fromJson(groupJson, NotificationMessage.Group::class.java)
            if (group != null) {
                notification.group = group
            }
        }
        return notification
    }

    /** Whether pushes for this user go to Briefing instead of being registered with flap. */
    private fun isUserEligible(user: User) = user.isLocalOnly()

    /** Checks if our push notifications should be shown to the user. */
    private fun checkNotificationsAllowed(): Boolean {
        // Returns false only when isBoxer is set and the Flipboard app is installed; every other
        // combination allows notifications.
        return !FlipboardManager.instance.isBoxer || !LauncherIconManager.flipboardAppIsInstalled(FlipboardManager.instance.context)
    }

    /**
     * Runs the callback with either an FCM instance token or null (if the token couldn't be loaded).
     */
    @JvmStatic
    fun getFcmToken(onToken: (String?) -> Unit) {
        // task.result throws when the token task failed, so a failure reaches the callback as
        // null; an exception thrown by onToken itself also leads to a second call with null.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            try {
                onToken(task.result)
            } catch (e: Exception) {
                onToken(null)
            }
        }
    }

    private class RegisterTokenCallback(private val user: User) : (String?) -> Unit {
        override fun invoke(token: String?) {
            if (token == null) log.d { "FCM token is null when trying to register" } else {
                log.d {
                    "Trying to register with flap, already registered: $fcmRegisteredWithFlap" +
                            ", already registering something else: $registering"
                }
                // Both flags are object-wide, so a pending request for one user also blocks
                // registration for another until doFinally runs.
                if (!fcmRegisteredWithFlap && !registering) {
                    log.d { "User logged in: ${user.hasUid()}, can show ${checkNotificationsAllowed()}" }
                    // Local-only users are excluded here because onNewToken and onUserChanged
                    // route their tokens to the event queue instead.
                    if (user.hasUid() && checkNotificationsAllowed() && !isUserEligible(user)) {
                        // Set before subscribing so a later callback sees it; doFinally clears it
                        // after either completion or error.
                        registering = true
                        log.d { "Actually starting to register with flap" }
                        FlipboardManager.instance
                            .flapClient.api.registerNotification(token)
                            .subscribeOn(Schedulers.io())
                            .doOnComplete { onRegisteredWithFlap() }
                            .doOnError(::onRegisterError)
                            .doFinally { onRegisterFinished() }
                            .subscribe(EditionChangedEvent())
                    }
                }
            }
        }

        /**
         * Runs on completion only, so a failed request leaves the flag false and the next token
         * callback can retry.
         */
        private fun onRegisteredWithFlap() {
            fcmRegisteredWithFlap = true
            log.d { "Successfully registered with flap" }
        }

        private fun onRegisterError(throwable: Throwable) {
            if (DebugLogger.main.isEnabled) {
                Log.w(DebugLogger.tag, "registerNotification failed: $throwable")
            }
        }

        private fun onRegisterFinished() {
            registering = false
        }
    }

    /** Unregisters the current device for the specified user. */
    private fun unregisterForUser(user: User) {
        // Without a uid there is no user.uid to send, so no token is fetched at all.
        if (user.hasUid()) {
            getFcmToken(onToken = UnregisterTokenCallback(user = user))
        }
    }

    /** Run this whenever we actually want to register. */
    @Synchronized
    private fun registerForUser(user: User) {
        // Only this token request runs under the lock; RegisterTokenCallback and the network call
        // run later, outside it.
        getFcmToken(onToken = RegisterTokenCallback(user))
    }

    private class UnregisterTokenCallback(private val user: User) : (String?) -> Unit {
        fun unregisterWithToken(token: String?) {
            // A null token is passed through, unlike registration, which stops on null; no flag
            // guards this call, so unregistrations may overlap.
            val flapSubscriber = FlipboardManager.instance.flapClient.api.unregisterNotification(user.uid, token)
            flapSubscriber.subscribeOn(Schedulers.io())
                    .doOnComplete { logUnregistered(user) }
                    .doOnError(::onUnregisterError)
                    .subscribe(EditionChangedEvent())
        }

        override fun invoke(token: String?) = unregisterWithToken(token)

        private fun logUnregistered(user: User) {
            log.d { "Device unregistered on server: $user" }
        }

        private fun onUnregisterError(it: Throwable) {
            if (DebugLogger.main.isEnabled) {
                Log.w(DebugLogger.tag, "unregisterNotification failed: $it")
            }
        }
    }

    /** Whenever we receive a new token, run this. */
    fun onNewToken(token: String) {
        log.d { "Got a new token: $token, user anonymous: ${FlipboardManager.instance.currentUser.hasNoFlipboardAccount()}" }
        // Cleared before routing so the new token passes the guard in RegisterTokenCallback even
        // if an earlier token was registered.
        fcmRegisteredWithFlap = false
        if (isUserEligible(FlipboardManager.instance.currentUser)) {
            log.d { "Sending token to Briefing" }
            eventQueue.post(TokenEvent(token))
        } else {
            log.d { "Sending token to Flipboard" }
            registerForUser(FlipboardManager.instance.currentUser)
        }
        // Saved for every new token, whichever branch handled it.
        NotificationHandler.saveToken(FlipboardManager.instance.context, token)
    }

    fun onMessageReceived(context: Context, data: Map<String, String>) {
        // NotificationHandler gets the message first; only messages it does not handle go to the
        // queue for local-only users or become a shown notification otherwise.
        if (!NotificationHandler.handles(context, data)) if (isUserEligible(FlipboardManager.instance.currentUser)) {
            eventQueue.post(DataMessageEvent(context, data))
        } else if (checkNotificationsAllowed() && !suppressNotifications) {
            NotificationSender.send(context, parseNotificationMessage(data))
        }
    }

    @JvmStatic
    fun registerCurrentUser() = registerForUser(FlipboardManager.instance.currentUser)

    fun registerUser(user: User) = registerForUser(user)

    /**
     * Posts the fetched token, even when null, together with both users to the event queue.
     */
    private class UpdateTokenCallback(
        private val current: User,
        private val old: User?
    ) : (String?) -> Unit {
        override fun invoke(token: String?) = onTokenReceived(token)

        fun onTokenReceived(token: String?) {
            eventQueue.post(UserTokenEvent(current, old, token))
        }
    }

    fun onUserChanged(current: User, oldUser: User?) {
        // The old user's unregistration and the token fetch below run independently, so their
        // requests may finish in either order.
        oldUser?.let { unregisterForUser(it) }
        fcmRegisteredWithFlap = false // Forces a new registration with flap
        getFcmToken(onToken = UpdateTokenCallback(current = current, old = oldUser))
        // Eligibility is checked on FlipboardManager's current user, not on the current argument.
        if (!isUserEligible(FlipboardManager.instance.currentUser)) {
            registerForUser(current)
        }
    }
}
