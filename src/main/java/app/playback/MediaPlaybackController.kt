/*
 * Plays audio items through a media browser connection to MediaPlaybackService. The connection
 * opens on the first play request and closes when the session goes idle with no item. A play
 * request submits a usage event once per new item. It then either sends transport commands at once
 * or parks the item in currentItem until onConnected builds the controller and replays it.
 * Controller callbacks lead to refreshPlaybackState, which tracks the session's media id and
 * pushes (mediaId, isPlaying) to every registered listener. Metadata for a new URI travels inside
 * the play request's extras.
 */
package app.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.android.util.MessageFormatter
import app.res3.StringRes
import app.usage.UsageEvents
import flipboard.media.MediaPlaybackService
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class MediaPlaybackController(private val context: Context) {
    /**
     * Created once, but connected only from playAndLog; its connection callback is the only place
     * mediaController gets assigned.
     */
    private val mediaBrowser = MediaBrowserCompat(context, ComponentName(context, MediaPlaybackService::class.java), BrowserConnectionCallback(), null)
    /**
     * Assigned in onConnected; reads outside controller callbacks sit behind a
     * mediaBrowser.isConnected check (short-circuited with &&), so it is not read before the first
     * connection.
     */
    private lateinit var mediaController: MediaControllerCompat
    /**
     * Item requested while disconnected; onConnected plays it and then clears it, so only the
     * latest request made before connecting is played.
     */
    private var currentItem: AudioItem<FeedItem>? = null
    /**
     * Repeat plays of the same item, such as resuming after pause, submit no further playback
     * event; a different item resets this.
     */
    private var lastLoggedItemId: String? = null
    private var currentMediaId: String? = null
    private val playbackStateListeners = mutableListOf<(mediaId: String?, isPlaying: Boolean) -> Unit>()

    private inner class BrowserConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(ControllerCallback(this@MediaPlaybackController))
            }
            // Replays the request that triggered connect(), now that transport controls exist.
            currentItem?.let { togglePlayback(it) }
            currentItem = null
        }
    }

    private class ControllerCallback(private val controller: MediaPlaybackController) : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            controller.refreshPlaybackState()
        }
    }

    private fun refreshPlaybackState() {
        val mediaId = mediaController.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        val current = currentMediaId
        // Example: the session was on item "a", its metadata now has no media id and its state is
        // STATE_NONE, so the browser disconnects; the next playAndLog reconnects it.
        if (current != null && mediaId == null && mediaController.playbackState?.state == PlaybackStateCompat.STATE_NONE) {
            // The current item was cleared and the session is idle.
            mediaBrowser.disconnect()
        }
        currentMediaId = mediaId
        // Buffering is reported to listeners as playing; a missing playback state counts as not
        // playing.
        val isPlaying = mediaController.playbackState?.let {
            it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING
        } ?: false
        // Each listener gets the same pair; mediaId is null when the session has no metadata or no
        // media id.
        playbackStateListeners.forEach { it(currentMediaId, isPlaying) }
    }

    private fun togglePlayback(audioItem: AudioItem<FeedItem>) {
        // The same item resumes with play(); any other item is loaded fresh from its URL. The
        // extras key must match the one PlaybackSessionCallback reads.
        if (audioItem.id == currentMediaId) {
            mediaController.transportControls.play()
        } else {
            mediaController.transportControls.playFromUri(Uri.parse(audioItem.mediaUrl), Bundle().apply {
                putParcelable("flipboard.media.EXTRA_MEDIA_METADATA", MetadataFactory.createMetadata(audioItem, context))
            })
        }
    }

    fun isPlaying(audioItem: AudioItem<FeedItem>) =
            mediaBrowser.isConnected &&
                    audioItem.id == currentMediaId &&
                    mediaController.playbackState?.let { it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING } ?: false

    fun pause() {
        if (mediaBrowser.isConnected) {
            mediaController.transportControls.pause()
        }
    }

    fun play(audioItem: AudioItem<FeedItem>, section: Section) {
        playAndLog(audioItem, section)
    }

    /**
     * The event is submitted before the connection check, so it is logged even when playback has
     * to wait for onConnected.
     */
    fun playAndLog(audioItem: AudioItem<FeedItem>, section: Section, usageEventFilter: UsageEvent.Filter? = null) {
        if (audioItem.id != lastLoggedItemId) {
            UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.playback, section, audioItem.legacyItem, audioItem.service).apply {
                if (usageEventFilter != null) {
                    set(UsageEvent.CommonEventData.filter, usageEventFilter)
                }
            }.submit()
            lastLoggedItemId = audioItem.id
        }
        if (mediaBrowser.isConnected) {
            togglePlayback(audioItem)
        } else {
            currentItem = audioItem
            mediaBrowser.connect()
        }
    }

    fun addPlaybackStateListener(onPlaybackStateChanged: (mediaId: String?, isPlaying: Boolean) -> Unit) {
        playbackStateListeners += onPlaybackStateChanged
        // A new listener is called at once with the current state, so it needs no separate initial
        // query.
        onPlaybackStateChanged(currentMediaId, mediaBrowser.isConnected && mediaController.playbackState?.let { it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING } ?: false)
    }

    fun removePlaybackStateListener(onPlaybackStateChanged: (mediaId: String?, isPlaying: Boolean) -> Unit) {
        playbackStateListeners -= onPlaybackStateChanged
    }

    companion object MetadataFactory {
        /**
         * Adds only non-null fields. The subtitle is the artist, or else postedBy formatted with
         * the posted_by_format string. The album art URL is the best fit for 500 by 500 at the
         * display's dpi, and is left out when none fits.
         */
        private fun createMetadata(audioItem: AudioItem<FeedItem>, context: Context): MediaMetadataCompat = with(MediaMetadataCompat.Builder()) {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audioItem.id)
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioItem.mediaUrl)
            audioItem.title?.let { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it) }
            (audioItem.artist ?: audioItem.postedBy?.let { MessageFormatter.format(context.getString(StringRes.posted_by_format), it) })?.let {
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it)
            }
            audioItem.description?.let { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, it) }
            audioItem.albumArtImage?.let { image ->
                val dm = context.resources.displayMetrics
                image.getBestFitUrl(500, 500, dm.xdpi, dm.ydpi)?.let {
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, it)
                }
            }
            build()
        }
    }
}
