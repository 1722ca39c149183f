/*
 * Shows TV video controls over a player whose actual playback and queue live behind a
 * MediaPlayerController that callers must supply. Each show() refreshes the play, fullscreen and
 * navigation buttons from the controller, decides whether to show the auto next overlay, and sets
 * the auto hide timeout before the base class shows the view. When playback sits at its end and a
 * next item exists, the overlay runs a one-second countdown that plays the next item on
 * completion. Cancelling the overlay, or hiding while a countdown runs, sets autoNextCancelled,
 * and a manual previous or next clears it again.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerControlView
import app.android.util.MessageFormatter
import app.android.util.setTextOrHide
import flipboard.model.FeedItem
import flipboard.service.ServiceConfig
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ImageManager
import app.ads2.TimeFormatter
import app.ads2.bindToView
import app.ads2.findActivity
import java.util.concurrent.TimeUnit
import observers.SimpleObserver
import app.res3.ColorIds
import app.res3.IdRes
import app.res3.StringRes
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/**
 * The TV player's control view, with an auto next overlay and controls driven by a [MediaPlayerController].
 */
class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {
    // last seen orientation, used to refresh the fullscreen icon when it changes
    private var lastOrientation: Int = 0

    // used to keep a reference to the disposables used when counting down for the auto next functionality
    private var countDownDisposable: io.reactivex.rxjava3.disposables.Disposable? = null

    // true once the auto next countdown was cancelled or interrupted by hiding the controls
    private var autoNextCancelled = false
    /**
     * Receives true at the end of show() and false at the end of hide(), after the base class has
     * changed visibility.
     */
    var showHideCallback: ((Boolean) -> Unit)? = null

    /**
     * Must be assigned before show() or any button click, since nearly every method reads it.
     */
    lateinit var mediaPlayerController: MediaPlayerController

    private val playButton: ImageView by bind(IdRes.playButton)
    private val fullscreenButton: ImageView by bind(IdRes.fullscreenButton)
    private val nextButton: ImageView by bind(IdRes.nextButton)
    private val previousButton: ImageView by bind(IdRes.previousButton)
    private val manualNextGroup: View by bind(IdRes.manualNextGroup)

    // region auto next overlay
    private val autoNextVideoTitleView: TextView by bind(IdRes.autoNextVideoTitle)
    private val autoNextVideoPublisher: TextView by bind(IdRes.autoNextVideoPublisher)
    private val autoNextVideoDuration: TextView by bind(IdRes.autoNextVideoDuration)
    private val autoNextVideoImageView: FLMediaView by bind(IdRes.autoNextVideoImage)
    private val autoNextCountDownView: TextView by bind(IdRes.autoNextCountDown)
    private val autoNextCancelButton: View by bind(IdRes.autoNextCancelButton)
    private val autoNextGroup: View by bind(IdRes.autoNextGroup)
    private val autoNextButton: View by bind(IdRes.autoNextButton)
    // endregion

    init {
        // Clicking the fullscreen button switches between play and pause and then redraws the same
        // button's icon from the new playing state.
        fullscreenButton.setOnClickListener { togglePlayback(it) }
        autoNextCancelButton.setOnClickListener { onAutoNextCancelClick(it) }
        autoNextButton.setOnClickListener { onAutoNextButtonClick(it) }
    }

    private fun togglePlayback(view: View) {
        if (mediaPlayerController.isPlaying()) {
            mediaPlayerController.pause()
        } else {
            mediaPlayerController.play()
        }
        updateFullscreenIcon()
    }

    /**
     * The flag keeps later show() calls from reopening the overlay until a previous, next or
     * countdown completion resets it.
     */
    private fun onAutoNextCancelClick(view: View) {
        autoNextCancelled = true
        countDownDisposable?.dispose()
        countDownDisposable = null
        setAutoNextVisible(false)
    }

    /**
     * The countdown is disposed first so its completion cannot call playNext a second time. The
     * cancel flag is reset only when there really is a next item to play.
     */
    private fun onAutoNextButtonClick(view: View) {
        countDownDisposable?.dispose()
        countDownDisposable = null
        if (mediaPlayerController.hasNext()) {
            mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_manual)
            autoNextCancelled = false
        }
        hide()
    }

    /**
     * The overlay and the manual next group are always toggled together, so exactly one of them is
     * visible, and the delayed transition animates the swap.
     */
    private fun setAutoNextVisible(isVisible: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        autoNextGroup.visibility = if (isVisible) View.VISIBLE else View.GONE
        manualNextGroup.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    /**
     * The preview is filled whenever a next item exists, even if the overlay is not about to be
     * shown.
     */
    private fun updateAutoNext() {
        val hasNext = mediaPlayerController.hasNext()
        if (hasNext) {
            val nextPreview = mediaPlayerController.nextItem
            if (nextPreview != null) {
                autoNextVideoTitleView.setTextOrHide(nextPreview.strippedTitle)
                autoNextVideoPublisher.setTextOrHide(nextPreview.authorSectionLink?.title)
                autoNextVideoDuration.setTextOrHide(TimeFormatter.formatDuration(nextPreview.duration).toString())
                ImageManager.with(context)
                        .load(nextPreview.availableImage)
                        .into(autoNextVideoImageView)
            }
        }

        // The overlay appears only when the position equals the duration exactly, so a position a
        // few milliseconds short of the end keeps it hidden.
        val showAutoNext = !autoNextCancelled
                && hasNext
                && mediaPlayerController.currentPosition == mediaPlayerController.duration
        if (showAutoNext) {
            val countDownSeconds = ServiceConfig.get().playerAutoPlayCountDownSeconds
            autoNextCountDownView.text = MessageFormatter.format(findActivity().getString(StringRes.autoNextCountDown), countDownSeconds)
            countDownDisposable?.dispose()
            // With countDownSeconds 5, intervalRange emits 0 through 5, the first at once and the
            // rest one second apart, so the text counts 5 down to 0 and completion fires at five
            // seconds. Any earlier countdown is disposed first so two never run at once.
            countDownDisposable = Observable.intervalRange(0, countDownSeconds + 1L, 0, 1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToView(this)
                    .doOnNext { updateCountDownText(countDownSeconds, it) }
                    .doOnComplete { onCountDownFinished() }
                    .subscribeWith(SimpleObserver())
            setAutoNextVisible(true)
        } else {
            setAutoNextVisible(false)
        }
    }

    /**
     * Shows the seconds left, for example total 5 and elapsed 2 gives 3.
     */
    private fun updateCountDownText(totalSeconds: Long, elapsedSeconds: Long) {
        autoNextCountDownView.text = MessageFormatter.format(findActivity().getString(StringRes.autoNextCountDown), totalSeconds - elapsedSeconds)
    }

    private fun onCountDownFinished() {
        autoNextCancelled = false
        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
        // Cleared before hide(), so hide() does not treat the finished countdown as a cancellation
        // and set autoNextCancelled back to true.
        countDownDisposable = null
        hide()
    }

    private fun updateFullscreenIcon() {
        val iconId =
                if (mediaPlayerController.isPlaying()) ColorIds.activeFullscreenIcon
                else ColorIds.inactiveFullscreenIcon
        fullscreenButton.setImageResource(iconId)
        // The icon follows only the playing state, and the button is made visible on every
        // refresh.
        fullscreenButton.visibility = View.VISIBLE
    }

    private fun updatePlayIcon() {
        // At the exact end of playback the play button shows a replay icon instead.
        val iconId = if (mediaPlayerController.duration == mediaPlayerController.currentPosition) ColorIds.replayIcon else ColorIds.playPauseIcon
        playButton.setImageResource(iconId)
    }

    private fun updateNavigationButtons() {
        if (mediaPlayerController.isNavigationEnabled()) {
            previousButton.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            if (mediaPlayerController.isPreviousAvailable()) {
                previousButton.alpha = 1f
                // Setting a listener makes the view clickable again, and the else branch resets
                // isClickable explicitly because clearing the listener does not.
                previousButton.setOnClickListener { onPreviousButtonClick(it) }
            } else {
                previousButton.alpha = 0.4f
                previousButton.setOnClickListener(null)
                previousButton.isClickable = false
            }
            if (mediaPlayerController.hasNext()) {
                nextButton.alpha = 1f
                nextButton.setOnClickListener { onNextButtonClick(it) }
            } else {
                nextButton.alpha = 0.4f
                nextButton.setOnClickListener(null)
                nextButton.isClickable = false
            }
        } else {
            // With navigation disabled the buttons keep whatever visibility they had and are
            // hidden only through alpha 0 and made unclickable.
            previousButton.alpha = 0f
            previousButton.setOnClickListener(null)
            previousButton.isClickable = false
            nextButton.alpha = 0f
            nextButton.setOnClickListener(null)
            nextButton.isClickable = false
        }
    }

    private fun onPreviousButtonClick(view: View) {
        // Clearing the flag lets the overlay appear again when the newly started video reaches its
        // end.
        autoNextCancelled = false
        mediaPlayerController.playPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
        hide()
    }

    private fun onNextButtonClick(view: View) {
        autoNextCancelled = false
        mediaPlayerController.playNext(UsageEvent.PlaybackStartMethodData.manual_next)
        hide()
    }

    override fun hide() {
        TransitionManager.beginDelayedTransition(this)
        // Hiding while a countdown runs stops it and counts as a cancellation, so the overlay
        // stays hidden on the next show().
        if (countDownDisposable != null) {
            countDownDisposable?.dispose()
            autoNextCancelled = true
            countDownDisposable = null
        }
        super.hide()
        showHideCallback?.invoke(false)
    }

    /**
     * Every show() re-reads the controller, so the icons, navigation buttons and overlay reflect
     * the current item and position. The timeout is updated before super.show() so the new value
     * is in place when the controls appear.
     */
    override fun show() {
        TransitionManager.beginDelayedTransition(this)
        updatePlayIcon()
        updateFullscreenIcon()
        updateNavigationButtons()
        updateAutoNext()
        updateAutoHideTimeout()
        super.show()
        showHideCallback?.invoke(true)
    }

    /**
     * Refreshes the fullscreen icon whenever the orientation changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // lastOrientation starts at 0, the undefined orientation, so the first real orientation
        // always counts as a change. The icon is refreshed only when the orientation value differs
        // from the last one stored.
        if (lastOrientation != newConfig.orientation) {
            updateFullscreenIcon()
            lastOrientation = newConfig.orientation
        }
    }

    /**
     * With duration 60000 and position 50000, 10000 ms remain, which is more than 3000, so the
     * controls hide after 3000 ms. At position 58000 only 2000 ms remain, and -1 keeps the
     * controls from auto hiding near the end, where the replay icon and auto next overlay are
     * shown.
     */
    fun updateAutoHideTimeout() {
        if (mediaPlayerController.duration - mediaPlayerController.currentPosition > AutoHideTimeout) {
            setShowTimeoutMs(AutoHideTimeout.toInt())
        } else {
            setShowTimeoutMs(-1)
        }
    }

    /**
     * Playback operations that the control view delegates to.
     */
    interface MediaPlayerController {

        /**
         * presents the next video
         */
        fun playNext(playbackStartMethod: UsageEvent.PlaybackStartMethodData)

        /**
         * presents the previous video
         */
        fun playPrevious(playbackStartMethod: UsageEvent.PlaybackStartMethodData)

        fun play()

        fun pause()

        /**
         * @return whether there's a next item in the queue
         */
        fun hasNext(): Boolean

        /**
         * @return whether there's a previous item in the queue
         */
        fun isPreviousAvailable(): Boolean
        fun isPlaying(): Boolean
        val currentItem: FeedItem?
        val nextItem: FeedItem?
        val duration: Long
        val currentPosition: Long

        /**
         * @return whether the previous and next buttons are shown
         */
        fun isNavigationEnabled(): Boolean
    }

    companion object {
        /**
         * Three seconds, 3000 ms, used both as the auto hide delay and as the remaining time below
         * which auto hiding is turned off.
         */
        private val AutoHideTimeout = TimeUnit.SECONDS.toMillis(3)
    }
}
