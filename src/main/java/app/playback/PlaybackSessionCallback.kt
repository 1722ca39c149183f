/*
 * Prepares an ExoPlayer from URI requests forwarded by a MediaSessionConnector, and supplies the
 * session metadata for what it prepared. onPrepareFromUri keeps the metadata carried in the
 * request extras. It wraps the URI in a progressive media source whose data source sends the app's
 * name in the user agent, then prepares the player. getMetadata returns that stored metadata while
 * the player's timeline is non-empty. Media-id, search and plain prepare requests do nothing, and
 * custom commands are left unhandled.
 */
package app.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import app.res3.StringRes

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import com.google.android.exoplayer2.util.Util

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

import com.google.android.exoplayer2.source.ProgressiveMediaSource

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

class PlaybackSessionCallback(context: Context, private val player: ExoPlayer) : MediaSessionConnector.PlaybackPreparer, MediaSessionConnector.MediaMetadataProvider {
    private var currentMetadata: MediaMetadataCompat? = null

    private val dataSourceFactory = DefaultDataSourceFactory(
            context,
            Util.getUserAgent(context, context.getString(StringRes.app_name)))

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        // Key shared with MediaPlaybackController; without extras or the key, currentMetadata
        // becomes null and getMetadata falls back to empty metadata.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")
        MediaItem.Builder()
                .setUri(uri)
                .build()
                .let {
                    ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(it)
                }
                .also { player.setMediaSource(it) }
        player.prepare()
        // Set after prepare, so the request's flag decides whether playback starts or the player
        // stays prepared but paused.
        player.playWhenReady = playWhenReady
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {

    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {

    }

    /**
     * Returning false leaves every custom command unhandled by this preparer.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean = false

    override fun onPrepare(shuffle: Boolean) {}

    // Only URI based play and prepare requests are handled.
    override fun getSupportedPrepareActions(): Long = PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
            PlaybackStateCompat.ACTION_PLAY_FROM_URI

    override fun getMetadata(player: Player): MediaMetadataCompat = when {
        // An empty timeline yields metadata with no media id even if stale metadata is stored;
        // MediaPlaybackController reads that missing id as the item being cleared.
        player.currentTimeline.isEmpty() -> emptyMetadata
        else -> currentMetadata ?: emptyMetadata
    }

    companion object {
        /**
         * Built once and shared for every empty case.
         */
        private val emptyMetadata = MediaMetadataCompat.Builder().build()
    }
}
