/*
 * Receives Firebase Cloud Messaging callbacks and hands new tokens and incoming message data to
 * FcmRegistrar.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import flipboard.app.CoreInitializer

import ui2.FcmRegistrar

class FlipboardFcmMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        FcmRegistrar.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Initialization and message handling run on the main thread.
        Handler(Looper.getMainLooper()).post {
            // Core initialization runs first, before the message payload is passed to
            // FcmRegistrar.
            CoreInitializer.initialize(this)
            FcmRegistrar.onMessageReceived(this, remoteMessage.data)
        }
    }
}
