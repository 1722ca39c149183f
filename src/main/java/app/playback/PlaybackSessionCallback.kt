package app.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import app.res3.StringRes

import e7.u_2

import f7.p0_2

import g5.q2_2
import g5.s_2
import g5.w1_2

import h6.q0_2

import m5.a_2

class PlaybackSessionCallback(context: Context, private val player: s_2) : a_2.i_2, a_2.h_2 {
    private var currentMetadata: MediaMetadataCompat? = null

    private val dataSourceFactory = u_2(
            context,
            p0_2.n0(context, context.getString(StringRes.app_name)))

    override fun m(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")
        w1_2.c_2()
                .i(uri)
                .a()
                .let {
                    q0_2.b_2(dataSourceFactory)
                            .d(it)
                }
                .also { player.Y(it) }
        player.i()
        player.f()
    }

    override fun u(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {

    }

    override fun e(query: String, playWhenReady: Boolean, extras: Bundle?) {

    }

    override fun c(player: q2_2, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean = false

    override fun j(shuffle: Boolean) {}

    // Only URI based play and prepare requests are handled.
    override fun k(): Long = PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
            PlaybackStateCompat.ACTION_PLAY_FROM_URI

    override fun n(player: q2_2): MediaMetadataCompat = when {
        player.e().u() -> emptyMetadata
        else -> currentMetadata ?: emptyMetadata
    }

    companion object {
        private val emptyMetadata = MediaMetadataCompat.Builder().build()
    }
}
