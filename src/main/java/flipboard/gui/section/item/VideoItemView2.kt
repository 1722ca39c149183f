/*
 * Shows one feed item's video inside a carousel page, with an optional overlay on top of the video
 * frame. bind() stores the item, clears overlays and progress flags from an earlier bind and wires
 * the click, state and duration callbacks. Carousel paging through setCarouselPageActive() then
 * starts or pauses playback, depending on whether autoplay is enabled. Loop and watch-time metrics
 * are sent on page-out and on onViewed() through reportPlayback(). The item is kept in a lateinit
 * field, so bind() must run before any play, report or getItem() call.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.ads.getTrackingEvents
import flipboard.util.AutoPlayUtils
import app.ads2.CrashReporter
import app.ads2.MraidBridge
import app.res3.IdRes
import app.res3.StringIds
import listeners.ActiveStateListener
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.ViewBindings
import flipboard.gui.board.AdHelper
import flipboard.gui.section.CarouselItem
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import events.EditionChangedEvent

public class VideoItemView2(context: Context) : FrameLayout(context),
    CarouselItem, ItemView, MraidBridge.VisibilityListener, ActiveStateListener {
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, IdRes.video_item_video)
    private val videoFrame: FrameLayout by ViewBindings.bindView(this, IdRes.video_item_frame)
    val progressBar: ProgressBar by ViewBindings.bindView(this, IdRes.video_item_progress)
    val playButton: View by ViewBindings.bindView(this, IdRes.video_item_play_button)
    /**
     * Set only in bind(); reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    private var overlayView: FeedItemOverlayView? = null
    /**
     * Receives the active state forwarded from setActive().
     */
    private val playbackHelper = MraidBridge(this)
    private val overlayViews = mutableListOf<View>()
    /**
     * Passed to fireVideoProgressMetrics on every duration callback and reset to all false in
     * bind(), so each bound item starts with fresh flags.
     */
    private var pendingFlags = booleanArrayOf(false, false, false, false, false)

    override fun getView(): VideoItemView2 {
        return this
    }

    override fun getItem(): FeedItem {
        return feedItem
    }



    init {
        LayoutInflater.from(context).inflate(StringIds.video_item, this)
        playButton.setOnClickListener {
            onPlayClicked();
        }
    }

    /**
     * `item` resolves to getItem(), so this depends on bind() having stored the feed item.
     */
    private fun onPlayClicked() {
        playButton.visibility = View.GONE
        videoView.videoUrl = item.customizerVideoUrl
        videoView.play()
    }

    /**
     * Reports the loop count plus one, so 2 completed loops log 3, then resets the counter so the
     * next report starts again from zero.
     */
    private fun reportPlayback() {
        val loops = feedItem.metricValues?.loops
        if (loops != null) {
            AdManager.logTimedAdMetric(
                loops,
                videoView.loopCount.toLong() + 1,
                feedItem.flintAd,
                false,
                null,
                false
            )
            videoView.resetLoopCount()
        }
        val playbackDuration = feedItem.metricValues?.playback_duration
        if (playbackDuration != null) {
            val duration = videoView.totalWatchedTime
            // Watched time is logged only above 1; a duration of 0 or 1 sends nothing.
            if (duration > 1) {
                AdManager.logTimedAdMetric(playbackDuration, duration, feedItem.flintAd, false, null, false)
            }
        }
    }

    /**
     * Forwards the state and returns the argument unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        playbackHelper.setActive(active)
        return active
    }

    /**
     * Metrics are sent only while this view is VISIBLE; the time argument is not used.
     */
    override fun onViewed(time: Long) {
        if (visibility == VISIBLE) {
            reportPlayback()
        }
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        pendingFlags.fill(false)

        // Overlays from an earlier bind are removed first so that re-binding a recycled view does
        // not stack them.
        for (view in overlayViews) {
            videoFrame.removeView(view)
        }
        overlayViews.clear()

        if (AutoPlayUtils.isEnabled) {
            videoView.videoUrl = item.customizerVideoUrl
        }


        videoView.setIconVisible(true)
        // Muted unless the hint is explicitly false: a true hint, a missing hint or missing render
        // hints all mute.
        videoView.setMuted(this.feedItem.getItemRenderHints()?.autoplayWithoutSound != false)
        // Only items with video info log an ad click on a frame tap; for the others the frame is
        // made non-clickable.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener {
                AdManager.logAdClick(
                    item.clickValue,
                    item.clickTrackingUrls,
                    item.flintAd,
                    false
                )
            }
        } else {
            videoFrame.isClickable = false
        }
        videoView.videoStateObservable.subscribe(object :
            EditionChangedEvent<FLFlippableVideoView.VideoStateEvent>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateEvent) {
                when (videoStateMessage.state) {
                    // Ready or paused: the spinner hides and the play button returns.
                    FLFlippableVideoView.VideoState.Prepared, FLFlippableVideoView.VideoState.Paused -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }

                    FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Stopped, FLFlippableVideoView.VideoState.Buffered -> progressBar.visibility =
                        View.GONE

                    // The spinner appears only while the play button is hidden, so the two never
                    // show together.
                    FLFlippableVideoView.VideoState.Buffering, FLFlippableVideoView.VideoState.Preparing -> {
                        if (playButton.visibility != View.VISIBLE) {
                            progressBar.visibility = View.VISIBLE
                        }
                    }

                    FLFlippableVideoView.VideoState.Error -> CrashReporter.report(IllegalStateException("Error playing video"))
                    else -> {} //do nothing
                }

            }

        })


        videoView.setDurationCallback { duration ->
            AdHelper.fireVideoProgressMetrics(
                null, duration, feedItem.metricValues, null, 0f, null,
                feedItem.vast.getTrackingEvents(), pendingFlags, false, false, false
            )
        }
        val overlayCustomizations = feedItem.overlayCustomizations
        // An overlay is added only for a non-empty customization list; it is also kept in
        // overlayView so page activity can reach it.
        if (overlayCustomizations?.isNotEmpty() == true) {
            val overlay = FeedItemOverlayView(context)
            overlay.setIndex(0)
            overlay.bind(previousSection, section, item)
            videoFrame.addView(overlay)
            overlayViews.add(overlay)
            overlayView = overlay
        }
    }


    override fun setCarouselPageActive(active: Boolean) {

        val autoPlay = AutoPlayUtils.isEnabled

        videoView.setPageActive(active)
        videoView.setAutoPlay(autoPlay)
        // With autoplay the play button stays hidden and paging alone plays or pauses. Without it,
        // becoming active only shows the button and playback waits for a tap.
        if (autoPlay) {
            playButton.visibility = GONE
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
                // Leaving the page is where loop and watch-time metrics are flushed.
                reportPlayback()

            }
        } else {
            if (active) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = GONE
            } else {
                videoView.pause()
                reportPlayback()
            }
        }

        overlayView?.setCarouselPageActive(active)
    }

    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {
    }

    override fun canScroll(offset: Int): Boolean = true
    fun isSwipeable(): Boolean = true
    fun reset() = Unit
}
