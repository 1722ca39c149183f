/*
 * Drives an ExoPlayer shown in a PlayerView to play one bound video, optionally behind an IMA
 * preroll ad, and reports playback to a PlaybackCallbacks. Callers bind a URL and callbacks and
 * then call start, which builds the player and media source only on the first start of a session.
 * end pauses, reports total play time and restart count, and releases the player, while clear
 * resets the bound state. Player listener events and IMA ad events share lastResumeTime,
 * totalPlayTime and contentPaused, which keeps ad breaks out of the measured play time. While
 * playing, a 400 ms timer on the main thread pushes percentage progress.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.View

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView

import com.google.android.exoplayer2.util.Util

import flipboard.toolbox.usage.UsageEvent

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

import com.google.android.exoplayer2.source.ads.AdsMediaSource

import app.ads2.AdTagBuilder
import app.ads2.DebugLogger
import flipboard.io.SessionCookies

import app.res3.StringRes

import io.reactivex.rxjava3.core.Flowable

import java.util.concurrent.TimeUnit

/**
 * Marker for an unknown or unset time. It is compared against the player duration and returned by
 * the position getters when no player exists.
 */
private const val TIME_UNSET = -9223372036854775807L

class VideoAdPlayer(
        private val playerView: PlayerView,
        private val loadingView: View,
        private val playIcon: View? = null,
        private val muted: Boolean = true,
        private val controlView: com.google.android.exoplayer2.ui.PlayerControlView? = null
) {
    private val logger: DebugLogger = DebugLogger.getOrCreate("video")
    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var mimeType: String? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var callbacks: PlaybackCallbacks? = null
    private var sessionActive: Boolean = false
    private var playing: Boolean = false
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var progressTimer: io.reactivex.rxjava3.disposables.Disposable? = null
    private var adStarted: Boolean = false
    private var contentPaused: Boolean = false
    private var adsLoader: com.google.android.exoplayer2.ext.ima.ImaAdsLoader? = null
    /**
     * The elapsedRealtime instant at which content last started being timed, or 0 when nothing is
     * being timed; totalPlayTime accumulates the spans between it and the next stop.
     */
    private var lastResumeTime: Long = 0L
    private var totalPlayTime: Long = 0L
    /**
     * A seek requested through seekTo before the player existed, with -1 meaning none;
     * initializePlayer applies it and startPlayback consumes it.
     */
    private var pendingSeekMs: Long = -1L
    /**
     * Counts each time content started playing within 500 ms of its beginning, including the first
     * start, and is reported at session end.
     */
    private var restartCount: Int = 0
    private val adEventListener = AdEvent.AdEventListener { event -> onAdEvent(event) }
    private val adErrorListener = AdErrorEvent.AdErrorListener { event -> onAdError(event) }

    /**
     * Receives playback, buffering, ad and progress updates; onAdEvent has an empty default body,
     * so implementers may leave it out.
     */
    interface PlaybackCallbacks {
        fun onPlayingChanged(playing: Boolean)
        fun onBufferingComplete()
        fun onAdEvent(event: AdEvent, contentPlaybackPaused: Boolean) {}
        fun onProgress(progress: Float, duration: Long)
        fun onSessionEnd(totalPlayTime: Long, mediaRestarts: Int)
    }

    // Positions less than 500 ms before the end (or with unknown duration) restart from the beginning
    var startPosition: Long = TIME_UNSET
        set(position) {
            // Example: with a 10000 ms duration, setting 9700 stores 0 because 300 < 500, while
            // 9000 is kept; with no player the duration is TIME_UNSET, so any value stores 0.
            val dur = player?.duration ?: TIME_UNSET
            field = if (dur == TIME_UNSET || dur - position < 500) 0L else position
        }

    var adTagUri: Uri? = null
    var prerollReason: UsageEvent.PrerollReason? = null

    init {
        playIcon?.visibility = View.GONE
        loadingView.visibility = View.GONE

        playIcon?.setOnClickListener { onPlayIconClicked(it) }
    }

    /**
     * Width over height of the last reported video size, so 1920x1080 gives about 1.78; the value
     * stays 0 until both sizes are positive.
     */
    val aspectRatio: Float
        get() = if (videoWidth > 0 && videoHeight > 0) videoWidth * 1.0f / videoHeight else 0f

    val currentPosition: Long
        get() = player?.currentPosition ?: TIME_UNSET

    val duration: Long
        get() = player?.duration ?: TIME_UNSET

    fun isAdStarted(): Boolean = adStarted

    private fun initializePlayer() {
        if (logger.isEnabled) {
            Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] initialize player")
        }
        // The player is built once per session, and the media source is prepared right after it,
        // so videoUri must already be bound or nothing is loaded.
        if (player == null) {
            player = ExoPlayer.Builder(playerView.getContext())
                    .build()
                    .also { player ->
                        player.addListener(playerListener)
                        playerView.setPlayer(player)
                        controlView?.setPlayer(player)
                        if (muted) {
                            player.setVolume(0f)
                        }
                    }
            prepareMediaSource()
            // Applies a seek stored while no player existed; pendingSeekMs stays set so that
            // startPlayback skips its own seek to startPosition.
            if (pendingSeekMs >= 0) {
                player?.seekTo(pendingSeekMs)
            }
        }
    }

    /** Moves playback to [positionMs]; before the player exists the position is kept until it is created. */
    fun seekTo(positionMs: Int) {
        val current = player
        if (current != null) {
            current.seekTo(positionMs.toLong())
        } else {
            pendingSeekMs = positionMs.toLong()
        }
    }

    fun pause(pauseVideo: Boolean = true) {
        if (!playing) {
            return
        }
        playing = false
        playIcon?.visibility = View.VISIBLE
        // Saved so the next startPlayback resumes here, subject to the near-end reset done by the
        // startPosition setter.
        startPosition = currentPosition
        if (logger.isEnabled) {
            Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] pause video, current playback position: $startPosition")
        }
        if (pauseVideo) {
            player?.pause()
        }
        progressTimer?.dispose()
        progressTimer = null
        // Audio focus is requested in startPlayback only when unmuted, so it is abandoned only in
        // that case.
        if (!muted) {
            val am = playerView.getContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioFocusListener?.let { am?.abandonAudioFocus(it) }
        }
    }

    private val playerListener: Player.Listener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: com.google.android.exoplayer2.video.VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // buffering
                2 -> loadingView.visibility = View.VISIBLE
                // ready
                3 -> loadingView.visibility = View.GONE
                // ended
                4 -> {
                    if (logger.isEnabled) {
                        Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${this@VideoAdPlayer.hashCode()}] playback ended")
                    }
                    // Reports full progress at the end; without a control view playback is marked
                    // paused, and player.pause is called only when there is no play icon.
                    callbacks?.onProgress(100f, duration)
                    if (controlView == null) {
                        this@VideoAdPlayer.pause(playIcon == null)
                    }
                }
            }
            // Checked on every state change, so onBufferingComplete can fire more than once for
            // the same video.
            if (player?.bufferedPercentage == 100) {
                if (logger.isEnabled) {
                    Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${this@VideoAdPlayer.hashCode()}] buffering complete")
                }
                callbacks?.onBufferingComplete()
            }
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // While an ad holds content paused, play is neither timed nor counted as a
                // restart.
                if (!contentPaused) {
                    if (currentPosition <= 500) {
                        restartCount++
                    }
                    lastResumeTime = SystemClock.elapsedRealtime()
                }
            } else {
                // Adds the span since the last resume: resumed at 5000 and stopped at 8200 adds
                // 3200 ms. A lastResumeTime of 0 means nothing was being timed.
                if (lastResumeTime != 0L) {
                    totalPlayTime += SystemClock.elapsedRealtime() - lastResumeTime
                }
                lastResumeTime = 0
            }
            callbacks?.onPlayingChanged(isPlaying)
        }
    }

    private fun prepareMediaSource() {
        player?.let { player ->
            videoUri?.let { uri ->
                if (logger.isEnabled) {
                    Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] preparing media source: video URI = $uri, ad tag URI = $adTagUri")
                }
                // HTTP requests carry the app user agent, and for the one host suffix checked here
                // the session cookies are joined into a single Cookie header.
                val ctx = playerView.context
                val mdsf = com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory()
                mdsf.setUserAgent(Util.getUserAgent(ctx, ctx.getString(StringRes.userAgentName)))
                if (uri.host?.endsWith("media.example") == true) {
                    SessionCookies.getCookies()?.let {
                        mdsf.setDefaultRequestProperties(mapOf("Cookie" to it.joinToString("; ")))
                    }
                }
                // HLS is chosen when either the path ends in m3u8 or the MIME type matches;
                // everything else is loaded as a progressive source.
                val mediaSource = if (uri.path?.endsWith("m3u8") == true || "application/x-mpegURL".equals(mimeType, ignoreCase = true)) {
                    HlsMediaSource.Factory(mdsf).createMediaSource(MediaItem.Builder().setUri(uri).setMimeType("application/x-mpegURL").build())
                } else {
                    com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(mdsf).createMediaSource(MediaItem.Builder().setUri(uri).build())
                }
                // With an ad tag, the content is wrapped in an AdsMediaSource driven by an IMA
                // loader bound to this player, and the loader is kept so that releasePlayer can
                // detach and release it.
                adTagUri?.let {
                    val adsLoader = AdTagBuilder.createImaLoader(ctx, adEventListener, adErrorListener).apply {
                        setPlayer(player)
                    }
                    val source = AdsMediaSource(mediaSource,
                            com.google.android.exoplayer2.upstream.DataSpec(it), Pair.create(uri, it), com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(mdsf), adsLoader, playerView)
                    player.setMediaSource(source)
                    this.adsLoader = adsLoader
                } ?: run {
                    player.setMediaSource(mediaSource)
                }
                player.prepare()
            }
        }
    }

    private fun onAdError(event: AdErrorEvent) {
        prerollReason = UsageEvent.PrerollReason.ad_load_error
        if (logger.isEnabled) {
            Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] IMA ad error event: ${event.error}")
        }
    }

    private fun onAdEvent(event: AdEvent) {
        // Latches true at the first STARTED event; only clear resets it.
        adStarted = adStarted || event.type == AdEvent.AdEventType.STARTED
        // A content pause closes the current timing span so ad time is excluded. A content resume
        // reopens it at once, because onIsPlayingChanged did not start timing while contentPaused
        // was set.
        if (event.type == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            contentPaused = true
            if (lastResumeTime != 0L) {
                totalPlayTime += SystemClock.elapsedRealtime() - lastResumeTime
            }
            lastResumeTime = 0
        } else if (event.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            contentPaused = false
            lastResumeTime = SystemClock.elapsedRealtime()
        }
        callbacks?.onAdEvent(event, contentPaused)
    }

    private fun releasePlayer() {
        if (logger.isEnabled) {
            Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] release player")
        }
        // Views and the ads loader are detached before the player is released, and the fields are
        // nulled so the next session builds a fresh player.
        playerView.setPlayer(null)
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
        player?.release()
        player = null
    }

    /**
     * Guarded by playing, so repeated calls from start or the play icon do nothing until pause
     * clears it.
     */
    private fun startPlayback(animate: Boolean = false) {
        if (playing) {
            return
        }
        playing = true
        playIcon?.let { icon ->
            if (animate) {
                icon.animate().alpha(0f).withEndAction {
                    icon.visibility = View.GONE
                    icon.alpha = 1f
                }
            } else {
                icon.visibility = View.GONE
            }
        }
        if (logger.isEnabled) {
            Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] start video at: $startPosition")
        }
        // A pending seek was already applied in initializePlayer, so here it is consumed instead
        // of seeking to startPosition.
        if (pendingSeekMs >= 0) {
            pendingSeekMs = -1L
        } else {
            player?.seekTo(startPosition)
        }
        player?.play()
        // Polls every 400 ms on the main thread, and pause disposes the timer. Dropped ticks do no
        // harm, because each tick reads the current position afresh.
        progressTimer = Flowable.interval(400, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe { reportProgress(it) }
        if (!muted) {
            val ctx = playerView.getContext()
            ctx?.let { context ->
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioFocusListener = AudioManager.OnAudioFocusChangeListener { onAudioFocusChange(it) }
                am.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    private fun reportProgress(elapsedMs: Long) {
        // No progress is reported while an ad holds content paused.
        if (contentPaused) {
            return
        }
        val dur = duration
        if (dur > 0) {
            // Example: position 3000 of a 12000 ms duration gives 25; values outside 0..100 are
            // dropped.
            val progress = currentPosition * 100f / dur
            if (progress in 0f..100f) {
                callbacks?.onProgress(progress, dur)
            }
        }
    }

    private fun onPlayIconClicked(view: View) {
        startPlayback(true)
    }

    private fun onAudioFocusChange(focusChange: Int) {
    }

    /**
     * Only the first start of a session builds the player; later starts just resume playback.
     */
    fun start() {
        if (!sessionActive) {
            initializePlayer()
        }
        startPlayback()
        sessionActive = true
    }

    /**
     * Pauses first; then, only for an active session, it reports play time and restarts and
     * releases the player. restartCount is reset by clear, not here.
     */
    fun end() {
        pause()
        if (sessionActive) {
            if (logger.isEnabled) {
                Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] session end, total play time: $totalPlayTime ms")
            }
            callbacks?.onSessionEnd(totalPlayTime, restartCount)
            totalPlayTime = 0L
            releasePlayer()
        }
        sessionActive = false
    }

    /**
     * Stores the source and callbacks without touching the player; they take effect at the next
     * start that builds one.
     */
    fun bind(videoUrl: String, mimeType: String?, callbacks: PlaybackCallbacks) {
        if (logger.isEnabled) {
            Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] bind: $videoUrl")
        }
        playerView.visibility = View.VISIBLE
        playIcon?.visibility = View.VISIBLE
        videoUri = Uri.parse(videoUrl)
        this.mimeType = mimeType
        this.callbacks = callbacks
    }

    /**
     * Resets the bound data and counters but does not release the player, which end does.
     */
    fun clear() {
        if (logger.isEnabled) {
            Log.d(if (logger === DebugLogger.main) DebugLogger.tag else DebugLogger.tag + ": " + logger.name, "[${hashCode()}] clear")
        }
        playerView.visibility = View.GONE
        playIcon?.visibility = View.GONE
        loadingView.visibility = View.GONE
        videoUri = null
        mimeType = null
        adTagUri = null
        prerollReason = null
        callbacks = null
        lastResumeTime = 0
        totalPlayTime = 0
        restartCount = 0
        // Through the setter, this stores 0 when no player exists, since the duration is then
        // TIME_UNSET.
        startPosition = TIME_UNSET
        adStarted = false
    }
}
