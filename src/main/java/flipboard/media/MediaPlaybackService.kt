/*
 * Runs audio playback as a media browser service: onCreate builds an ExoPlayer, links it to a
 * MediaSessionCompat through MediaSessionConnector, and gives a PlayerNotificationManager both the
 * player and the session token so a notification follows playback. PlaybackSessionCallback handles
 * both playback preparation and metadata for the session. The notification reads the title,
 * subtitle, icon and tap intent back through a MediaControllerCompat on that same session. The
 * service enters the foreground when the first notification is posted and stops itself when that
 * notification is cancelled. onDestroy releases what onCreate built, so the lateinit fields must
 * already be set when it runs.
 */
package flipboard.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import events.EditionChangedEvent
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import app.ads2.ImageManager
import app.playback.PlaybackSessionCallback
import app.res3.ColorIds
import app.res3.ColorRes2
import app.res3.StringRes
import app.android.util.PendingIntentFlags.applyMutabilityFlag
import app.android.util.getColorCompat
import app.android.util.observeOnMainThread

class MediaPlaybackService : MediaBrowserServiceCompat() {

    companion object

    /**
     * Nullable so that onDestroy can drop the player after releasing it, while the lateinit fields
     * below are assigned only in onCreate.
     */
    private var player: ExoPlayer? = null
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var playerNotificationManager: PlayerNotificationManager

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // only clients from this same package get a root; no further authentication is done.
        return if (clientPackageName == packageName) {
            // The root id "empty_root" pairs with onLoadChildren, which sends no children for any
            // parent id.
            BrowserRoot("empty_root", null)
        } else {
            null
        }
    }

    override fun onLoadChildren(parentMediaId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // the browser service's children are never populated.
        result.sendResult(null)
    }

    override fun onCreate() {
        super.onCreate()

        CoreInitializer.initialize(this)

        val exoPlayerBuilder = ExoPlayer.Builder(this)
        val exoPlayer = exoPlayerBuilder.build()
        val audioAttributes = AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()
        // Passing true lets ExoPlayer manage audio focus for these music and media attributes,
        // reacting when another app takes focus.
        exoPlayer.setAudioAttributes(
                audioAttributes,
                true)
        // Pauses playback when audio output becomes noisy, for example when headphones are
        // unplugged.
        exoPlayer.setHandleAudioBecomingNoisy(true)
        player = exoPlayer

        mediaSession = MediaSessionCompat(this, "FlipboardMediaSession").also {
            // Prefers the package's launcher intent and falls back to LaunchActivity with the
            // source "media_notification" when none resolves.
            val sessionActivityIntent = packageManager?.getLaunchIntentForPackage(packageName)
                    ?: LaunchActivity.createIntent(this, "media_notification")
            it.setSessionActivity(
                    PendingIntent.getActivity(
                            this,
                            0,
                            sessionActivityIntent,
                            0.applyMutabilityFlag(false)))
            // Setting the service's session token is what lets browser clients connect to this
            // session.
            sessionToken = it.sessionToken
        }

        // A controller on the service's own session, used by the notification adapter below to
        // read metadata and the session activity.
        mediaController = MediaControllerCompat(this, mediaSession)

        val mediaSessionConnector = MediaSessionConnector(mediaSession)
        // The connector mirrors player state into the session and routes the session's transport
        // commands to the player.
        mediaSessionConnector.setPlayer(exoPlayer)
        // One callback object acts as both the playback preparer and the metadata provider, so the
        // metadata the adapter reads comes from it.
        val playbackSessionCallback = PlaybackSessionCallback(this, exoPlayer)
        mediaSessionConnector.setPlaybackPreparer(playbackSessionCallback)
        mediaSessionConnector.setMediaMetadataProvider(playbackSessionCallback)

        val mediaDescriptionAdapter = object: PlayerNotificationManager.MediaDescriptionAdapter {
            override fun createCurrentContentIntent(player: Player): PendingIntent? {
                return mediaController.sessionActivity
            }

            override fun getCurrentContentText(player: Player): String? {
                return mediaController.metadata?.description?.subtitle?.toString()
            }

            override fun getCurrentContentTitle(player: Player): String {
                // The title must be non-null, so a missing title becomes an empty string.
                return mediaController.metadata?.description?.title?.toString() ?: ""
            }

            // Returns null at once so the notification is posted without a large icon, then loads
            // iconUri as a 500x500 bitmap and hands it to the callback on the main thread; if
            // there is no iconUri, nothing is loaded.
            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                mediaController.metadata?.description?.iconUri?.toString()?.let { iconUrl ->
                    ImageManager.with(this@MediaPlaybackService)
                            .load(iconUrl)
                            .asBitmap(500, 500)
                            .observeOnMainThread()
                            .doOnNext({ bitmap -> callback.onBitmap(bitmap) })
                            .subscribe(EditionChangedEvent())
                }
                return null
            }
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only on API 26 (O) and later, and the channel is created
        // once, with low importance so the notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel("flipboard_media_playback") == null) {
            val channelName = getString(StringRes.mediaPlaybackChannelName)
            val channel = NotificationChannel(
                    "flipboard_media_playback",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
        val notificationListener = object : PlayerNotificationManager.NotificationListener {

            // Ensures that startForeground runs only for the first posted notification and that
            // the stop path runs only after it.
            private var foregroundStarted = false

            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                if (!foregroundStarted) {
                    foregroundStarted = true
                    startForeground(notificationId, notification)
                }
            }

            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                if (foregroundStarted) {
                    foregroundStarted = false
                    // Drops the foreground state together with its notification and ends the
                    // service once the playback notification is gone.
                    stopForeground(true)
                    stopSelf()
                }
            }

        }
        // Notification id 3 posts on the channel created above, and this id is the one the
        // listener passes to startForeground.
        val builder = PlayerNotificationManager.Builder(
                this,
                3,
                "flipboard_media_playback").also {
                    it.setMediaDescriptionAdapter(mediaDescriptionAdapter)
                    it.setNotificationListener(notificationListener)
                }
        playerNotificationManager = builder.build()
        playerNotificationManager.setPlayer(exoPlayer)
        playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
        playerNotificationManager.setSmallIcon(ColorIds.notificationSmallIcon)
        playerNotificationManager.setColor(this.getColorCompat(ColorRes2.mediaNotificationColor))
        // The color set above serves as an accent only and does not fill the notification
        // background.
        playerNotificationManager.setColorized(false)
        // Shows elapsed playback time as a chronometer in the notification.
        playerNotificationManager.setUseChronometer(true)
    }

    override fun onDestroy() {
        // Detaches the notification from the player before the session and player it relies on are
        // released.
        playerNotificationManager.setPlayer(null)
        mediaSession.release()
        player?.release()
        // Cleared so the released player cannot be reached through this field again.
        player = null
        super.onDestroy()
    }
}
