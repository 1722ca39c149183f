/*
 * Overlays a video player with play/pause, a seek bar, time labels, a fullscreen toggle,
 * previous/next buttons and an auto-next panel, all driven through the nested PlayerController
 * interface. showControls refreshes the labels and buttons, fades the overlay in, starts a 100 ms
 * polling timer that pushes position and buffer into the seek bar, and schedules a hide after 3
 * seconds unless 3 seconds or less remain. hideControls stops polling, cancels any running
 * auto-next countdown and fades the overlay out. bindListeners must be called before the buttons
 * and seek bar react. The auto-next countdown starts only when position equals duration, a next
 * item exists and the user has not cancelled it, and calls next when it runs out.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.model.FeedItem
import flipboard.service.ServiceConfig
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import rx.ObserverAdapter
import app.android.util.MessageFormatter
import app.android.util.setTextOrHide
import app.ads2.ImageManager
import app.ads2.TimeFormatter
import app.ads2.bindToView
import app.ads2.findActivity
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import flipboard.app.R

/**
 * Controls that overlay a video view, displaying standard playback toggles, a playback
 * scrubber, and play-time.
 */
class VideoControlView(context: Context, val mediaPlayerController: PlayerController) : ConstraintLayout(context) {

    /**
     * The overlay starts GONE, so isControlsVisible stays false and hideControls does nothing
     * until a showControls fade-in has finished.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.video_controls, this)
        setBackgroundResource(R.color.black_translucent_07)
        visibility = View.GONE
    }

    private val playTimeView: TextView by bindView(R.id.play_time)
    private val seekBar: SeekBar by bindView(R.id.seek_bar)
    private val playButton: ImageView by bindView(R.id.play)
    private val durationView: TextView by bindView(R.id.duration)
    private val fullscreenButton: ImageView by bindView(R.id.fullscreen)
    private val nextButton: ImageView by bindView(R.id.next)
    private val previousButton: ImageView by bindView(R.id.previous)

    /**
     * manualNextGroup and autoNextGroup are shown in alternation by setAutoNextVisible.
     */
    private val manualNextGroup: View by bindView(R.id.manual_nav)

    private val autoNextVideoTitleView: TextView by bindView(R.id.auto_next_video_title)
    private val autoNextVideoPublisher: TextView by bindView(R.id.auto_next_video_publisher)
    private val autoNextVideoDuration: TextView by bindView(R.id.auto_next_video_duration)
    private val autoNextVideoImageView: FLMediaView by bindView(R.id.auto_next_video_image)
    private val autoNextCountDownView: TextView by bindView(R.id.auto_next_countdown)
    private val autoNextCancelButton: View by bindView(R.id.auto_next_cancel)
    private val autoNextGroup: View by bindView(R.id.auto_next)
    private val autoNextButton: View by bindView(R.id.auto_next_button)

    /**
     * Subscription for polling the [PlayerController] for progress updates.
     */
    private var progressTimer: Disposable? = null

    /**
     * showControls removes this before posting it again, so each show restarts the 3 second delay
     * instead of stacking hides.
     */
    private val hideRunnable = Runnable { hideControls() }

    /**
     * Starts at 0, so the first configuration change that reports an orientation refreshes the
     * fullscreen icon.
     */
    private var orientation: Int = 0

    /**
     * Non-null only while a countdown runs; cleared by the cancel button, the auto-next button,
     * hideControls and countdown completion.
     */
    private var autoNextSubscription: Disposable? = null

    /**
     * Set when the user cancels or the controls hide during a countdown, and then blocks
     * updateAutoNext from starting another; next, previous and countdown completion reset it.
     */
    private var autoNextCancelled = false

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        // Progress at the start of a drag, compared on release to detect a backward scrub.
        private var lastProgress = 0

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser) {
                // We're only interested in the user selecting a position.
                return
            }
            val duration = mediaPlayerController.duration
            // Maps progress 0..max to milliseconds, e.g. duration 120000, progress 250, max 1000
            // gives 30000. The Long product avoids Int overflow: a 3 hour video (10800000 ms)
            // times 1000 exceeds Int range.
            mediaPlayerController.seekTo((duration.toLong() * progress / this@VideoControlView.seekBar.max).toInt())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            lastProgress = this@VideoControlView.seekBar.progress
            // Polling is paused so updateProgress does not move the thumb while the user is
            // dragging it.
            stopProgressTimer()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // scrubBackward is reported only when the thumb is released to the left of where the
            // drag began.
            if (this@VideoControlView.seekBar.progress < lastProgress) {
                mediaPlayerController.scrubBackward()
            }
            lastProgress = this@VideoControlView.seekBar.progress
            // Refreshes the display at once, then resumes polling that the drag paused.
            updateProgress()
            updatePlayButton()
            startProgressTimer()
        }
    }

    /**
     * Play or pause the player and update play/pause indicator image.
     */
    private fun togglePlayback() {
        val mediaPlayerController = mediaPlayerController
        // The timer is stopped before pausing and started before playing; updateProgress does
        // nothing while the player is not playing anyway.
        if (mediaPlayerController.isPlaying) {
            stopProgressTimer()
            mediaPlayerController.pause()
        } else {
            startProgressTimer()
            mediaPlayerController.start()
        }
        updatePlayButton()
    }

    /**
     * Stop progress timer and hide [VideoControlView].
     */
    fun hideControls() {
        // Hiding during a countdown counts as a cancel, so the next showControls at the end of the
        // video does not restart it.
        if (autoNextSubscription != null) {
            autoNextSubscription!!.dispose()
            autoNextCancelled = true
            autoNextSubscription = null
        }
        if (isControlsVisible) {
            // An IllegalArgumentException while starting the fade is logged and swallowed, leaving
            // the overlay as it was.
            try {
                stopProgressTimer()

                // Fades to alpha 0 over 300 ms and ends INVISIBLE rather than GONE; visibility
                // stays VISIBLE during the fade, so a second call restarts the animation.
                animate()
                        .alpha(0f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(300)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                visibility = View.INVISIBLE
                            }
                        })
            } catch (e: IllegalArgumentException) {
                Log.w("video", "already removed")
            }

        }
    }

    /**
     * Register click and seek listeners.
     */
    fun bindListeners() {
        playButton.setOnClickListener {
            // Toggling is followed by showControls, which refreshes the icons and restarts the
            // auto-hide delay.
            togglePlayback()
            showControls()
        }

        seekBar.setOnSeekBarChangeListener(seekListener)
        // A max of 1000 gives 0.1% steps; both the seek mapping and updateProgress scale against
        // this value.
        seekBar.max = 1000

        fullscreenButton.setOnClickListener {
            if (mediaPlayerController.isFullscreen()) {
                mediaPlayerController.exitFullscreen()
            } else {
                mediaPlayerController.enterFullscreen()
            }
            updateFullscreenIcon()
        }

        autoNextCancelButton.setOnClickListener {
            // Marks auto-next as cancelled and swaps the panel back to the manual previous/next
            // buttons.
            autoNextCancelled = true
            autoNextSubscription?.dispose()
            autoNextSubscription = null
            setAutoNextVisible(false)
        }

        // Skips the countdown: advances at once when a next item exists and resets the cancel flag
        // so the new video can count down at its end.
        autoNextButton.setOnClickListener {
            autoNextSubscription?.dispose()
            autoNextSubscription = null
            if (mediaPlayerController.hasNext()) {
                mediaPlayerController.next()
                autoNextCancelled = false
            }
            hideControls()
        }
    }

    /**
     * True only once a showControls fade-in has completed and until a hide fade-out completes.
     */
    val isControlsVisible: Boolean
        get() = visibility == View.VISIBLE

    /**
     * Update the seek bar and play-time while the player is playing.
     */
    private fun updateProgress() {
        val playerController = mediaPlayerController
        if (playerController.isPlaying) {
            val position = playerController.currentPosition
            val duration = playerController.duration
            // Skips the update while playback is ahead of the buffer, e.g. position 60000 of
            // 120000 is 50%, so a bufferPercentage of 40 returns and leaves the bar and time
            // unchanged.
            if (duration > 0 && playerController.bufferPercentage < position * 100 / duration) {
                return
            }
            if (duration > 0) {
                // E.g. max 1000, position 30000, duration 120000 gives progress 250.
                val pos = (seekBar.max.toLong() * position / duration).toInt()
                seekBar.progress = pos
            }
            // bufferPercentage is a 0..100 value scaled to the bar, e.g. 75 becomes 750.
            seekBar.secondaryProgress = playerController.bufferPercentage * seekBar.max / 100
            playTimeView.text = formatTime(position)
        }
    }

    fun showControls() {
        val playerController = mediaPlayerController
        // The duration label is set only here, once per show.
        durationView.text = formatTime(playerController.duration)
        updatePlayButton()
        updateNavButtons()
        // May start the auto-next countdown when playback sits at the end.
        updateAutoNext()
        startProgressTimer()

        // Fades to alpha 1 over 300 ms; the view becomes VISIBLE only when the animation ends.
        animate()
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.VISIBLE
                    }
                })

        removeCallbacks(hideRunnable)
        // With 3000 ms or less left, no auto-hide is posted, so the overlay and any auto-next
        // panel stay up until hidden another way.
        if ((playerController.duration - playerController.currentPosition) > 3000) {
            postDelayed(hideRunnable, 3000)
        }
    }

    private fun startProgressTimer() {
        // Disposes any previous timer so only one polls; dropped backpressure skips ticks if the
        // main thread falls behind, and updates run on the main thread because they touch views.
        progressTimer?.dispose()
        progressTimer = Flowable.interval(100, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateProgress() }
    }

    private fun stopProgressTimer() {
        // Safe to call repeatedly; does nothing when no timer is running.
        progressTimer?.let {
            it.dispose()
            progressTimer = null
        }
    }

    /**
     * E.g. 3725000 ms is 3725 s, i.e. 1 hour, 2 minutes, 5 seconds, giving "1:02:05"; 65000 ms
     * gives "01:05".
     */
    private fun formatTime(timeMs: Int): String {
        val totalSeconds = timeMs.toLong() / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        return if (hours > 0) {
            Formatter(StringBuilder(), Locale.getDefault()).format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            Formatter(StringBuilder(), Locale.getDefault()).format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /**
     * Exactly one of the auto-next panel and the manual navigation group is visible.
     */
    private fun setAutoNextVisible(visible: Boolean) {
        autoNextGroup.visibility = if (visible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (visible) View.GONE else View.VISIBLE
    }

    private fun updateAutoNext() {
        var nextItemAvailable = mediaPlayerController.hasNext()
        if (nextItemAvailable) {
            // Update auto-next view with details of next item.
            mediaPlayerController.nextItem?.let {
                setTextOrHide(autoNextVideoTitleView, it.strippedTitle)
                setTextOrHide(autoNextVideoPublisher, it.authorSectionLink?.title)
                setTextOrHide(autoNextVideoDuration, TimeFormatter.formatDuration(it.duration).toString())
                ImageManager.with(context).load(it.availableImage).into(autoNextVideoImageView)
            }
        }

        // Start the countdown to the next item once playback has reached the end.
        if (!autoNextCancelled && nextItemAvailable && mediaPlayerController.currentPosition == mediaPlayerController.duration) {
            // Countdown length in seconds comes from the service configuration.
            val countDown = ServiceConfig.getInstance().playerAutoPlayCountDownSeconds.toLong()
            autoNextCountDownView.text = MessageFormatter.format(findActivity().getString(R.string.video_autonext_countdown), countDown)
            // Any earlier countdown is disposed, so repeated shows at the end restart the count
            // instead of running two.
            autoNextSubscription?.dispose()
            // intervalRange emits 0..countDown at one-second steps starting at once, so the label
            // counts down to 0; e.g. 5 shows 5,4,3,2,1,0 over five seconds, then completes.
            val subscription = Observable.intervalRange(0, countDown + 1, 0, 1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToView(this)
                    .doOnNext { autoNextCountDownView.text = MessageFormatter.format(
                        findActivity().getString(R.string.video_autonext_countdown), countDown - it) }
                    .doOnComplete {
                        autoNextCancelled = false
                        mediaPlayerController.next()
                        // The subscription is cleared before hideControls, so hiding here is not
                        // mistaken for a user cancel.
                        autoNextSubscription = null
                        hideControls()
                    }
                    .subscribeWith(ObserverAdapter<Long>())
            autoNextSubscription = subscription
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    /**
     * Called after the fullscreen toggle and on orientation changes, because either can change the
     * fullscreen state.
     */
    private fun updateFullscreenIcon() {
        val icon = if (mediaPlayerController.isFullscreen()) {
            R.drawable.ic_exit_fullscreen_white
        } else {
            R.drawable.ic_fullscreen_white
        }
        fullscreenButton.setImageResource(icon)
    }

    fun updatePlayButton() {
        val playerController = mediaPlayerController
        // Pause while playing, replay when stopped exactly at the end, otherwise play.
        val resource = if (playerController.isPlaying) {
            R.drawable.ic_pause
        } else if (playerController.currentPosition == playerController.duration) {
            R.drawable.ic_replay
        } else {
            R.drawable.ic_play
        }
        playButton.setImageResource(resource)
    }

    private fun updateNavButtons() {
        val playerController = mediaPlayerController

        // In a playlist both buttons show, and an unavailable direction is dimmed to 0.4;
        // otherwise both are made fully transparent and unclickable while keeping their layout
        // space.
        if (playerController.isPlaylist()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE

            if (playerController.hasPrevious()) {
                previousButton.alpha = 1f
                previousButton.setOnClickListener {
                    // Manual navigation re-enables auto-next for the newly selected item.
                    autoNextCancelled = false
                    playerController.previous()
                    hideControls()
                }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                // setOnClickListener makes a view clickable even when given null, so clickability
                // is turned off afterwards.
                previousButton.isClickable = false
            }

            if (playerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener {
                    autoNextCancelled = false
                    playerController.next()
                    hideControls()
                }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only an actual orientation change refreshes the icon; the stored value tracks the last
        // one seen.
        if (orientation != newConfig.orientation) {
            updateFullscreenIcon()
            orientation = newConfig.orientation
        }
    }

    override fun onDetachedFromWindow() {
        // Stops polling so the timer no longer ticks once the view leaves the window.
        stopProgressTimer()
        super.onDetachedFromWindow()
    }

    /**
     * Interface allowing the [VideoControlView] to keep display in sync with the (generic) media player.
     */
    interface PlayerController {
        /**
         * Supplies the title, publisher, duration and image shown in the auto-next panel; null
         * leaves the panel unchanged.
         */
        val nextItem: FeedItem?

        fun hasNext(): Boolean

        fun hasPrevious(): Boolean

        fun next()

        fun previous()

        fun start()

        fun pause()

        /**
         * Duration and position are in milliseconds, as formatTime and the seek mapping treat
         * them.
         */
        val duration: Int

        val currentPosition: Int

        fun seekTo(pos: Int)

        val isPlaying: Boolean

        /**
         * Read as 0..100 when compared with playback percentage and scaled onto the seek bar.
         */
        val bufferPercentage: Int

        /**
         * Called when a drag on the seek bar ends left of where it began.
         */
        fun scrubBackward()

        fun isFullscreen(): Boolean

        fun enterFullscreen()

        fun exitFullscreen()

        fun isPlaylist(): Boolean
    }

    companion object
}
