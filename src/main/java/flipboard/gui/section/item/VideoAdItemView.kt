/*
 * Shows a video ad inside a feed page, in one of two modes: a VAST ad with an inline player,
 * caption and call-to-action footer, or a plain promoted video with title, description and a
 * tap-to-open player. bind stores the item, picks the mode from whether the item has a vast
 * payload, themes the views, fills in text and creates a verification session. onMeasure chooses
 * the media file, the vertical layout flag, the video URL and the click listeners, then sizes the
 * video frame; onLayout positions the children from those measurements. Impression, viewed and
 * video-progress callbacks share the session, the impression counter, the fired-impression flags
 * and the pending seek position.
 */
package flipboard.gui.section.item

import listeners.ActiveStateListener
import app.ads.VideoAdSession
import app.ads.getClickThroughUrl
import app.ads.getClickTrackingUrls
import app.ads.getTrackingEvents
import app.ads.getMediaFiles
import app.ads.pickLargestMp4 as selectMediaFile
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginLayout
import flipboard.gui.bindView
import flipboard.gui.board.AdHelper
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.Online as NetworkAvailable
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.ObserverAdapter
import res.Attrs
import res.Colors
import res.Dimens
import res.Drawables
import res.Ids
import res.Strings
import app.ads2.CrashReporter
import app.ads2.ImageManager
import app.ads2.MraidBridge
import app.ads2.VideoActivityLauncher
import app.ads2.bindToView
import app.ads2.findActivity
import app.android.util.ColorUtils
import app.android.util.getThemeDataValue as getColorCompat // the colors it reads are theme attributes
import app.android.util.setTextOrHide
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.min

/**
 * Only the views looked up by bindView are used, so the inflated layout must contain every listed
 * id. The mode flags isVast, blend and isVertical decide which of them are themed, measured and
 * placed.
 */
class VideoAdItemView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    MarginLayout(context, attrs, defStyle),
    ItemView,
    ActiveStateListener,
    FlipmagDetailView.CurrentPageListener,
    MraidBridge.VisibilityListener {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Holds the bound item; getItem returns it, and most metric and click calls read their values
     * from it.
     */
    var feedItem: FeedItem? = null
    private var videoInfo: Ad.VideoInfo? = null
    private var isVast = false
    private val promotedLabel: FLTextView by bindView(Ids.promoted_label)

    private val videoFrame: FrameLayout by bindView(Ids.video_frame)

    private val videoText: LinearLayout by bindView(Ids.video_text)
    private val playButton: ImageView by bindView(Ids.play_button)

    private val videoView: FLFlippableVideoView by bindView(Ids.video_view)
    private val progressBar: ProgressBar by bindView(Ids.progress_bar)
    private val fallbackImage: FLMediaView by bindView(Ids.fallback_image)

    val title: FLTextView by bindView(Ids.title)
    val description: FLTextView by bindView(Ids.description)
    private val callToActionView: FLTextView by bindView(Ids.call_to_action)
    private val vastCallToActionButton: TextView by bindView(Ids.vast_call_to_action_button)

    private val vastLabel: TextView by bindView(Ids.vast_label)
    private val captionTextView: TextView by bindView(Ids.caption)
    private val vastFooterLayout: View by bindView(Ids.vast_footer)
    /**
     * Filled in onImpression with the seen-ads stream and disposed in onViewed, so each
     * impression/viewed pair owns one subscription.
     */
    private var subscription: io.reactivex.rxjava3.disposables.Disposable? = null
    private var activeState = false
    private var videoSession: VideoAdSession? = null
    /**
     * Set through setBlend; while true (and the layout is not vertical) theme colors replace the
     * item's own colors and the blend branches of measure and layout are used.
     */
    private var blend = false
    /**
     * Recomputed in onMeasure only when the measured size changes; theme, click, measure and
     * layout branches all read it.
     */
    private var isVertical = false
    /**
     * Comes from the chosen media file or the poster's video URL; while null no video is loaded,
     * the fallback image is shown and the tap-to-play handlers are not installed.
     */
    private var videoUrl: String? = null
    private val videoAdHelper = MraidBridge(this)

    /**
     * Five flags passed to fireVideoProgressMetrics and to the full-screen VAST player; the
     * player's result replaces the whole array, so events already fired inline carry over both
     * ways.
     */
    private var firedImpressions = BooleanArray(5)
    /**
     * Counts seen-ad events for this item's ad between onImpression and onViewed; reset to 0 at
     * each impression.
     */
    private val impressions = AtomicInteger(0)
    /**
     * Set by setIsCurrentPage and combined with the active flag in onActiveChanged, so the item is
     * reported active only while its page is current.
     */
    private var currentPage = true
    /**
     * Playback position to restore, with -1 meaning none. It is set before launching the
     * full-screen player or an ad click, overwritten by the player's result, and used and cleared
     * when the inline video reaches Prepared.
     */
    private var pendingSeekPosition = -1
    /**
     * Installed on the video view in bind; it calls loadVideo(true) on the verification session
     * each time buffering is reported at 100 percent or more, and does nothing when no session
     * exists.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { _, percent ->
        if (percent >= 100) {
            videoSession?.loadVideo(true)
        }
    }

    override fun getItem(): FeedItem? = feedItem
    var section: Section? = null

    val isScrolledFullyOnScreen: Boolean
        get() = false

    override fun getView(): VideoAdItemView = this

    override fun onPageOffsetChange(offset: Int): Boolean {
        return false
    }

    /**
     * Prefers the chosen VAST media file's uri and falls back to the poster image's videoURL;
     * returns null when neither exists.
     */
    private fun getVideoUrlFrom(mediaFile: MediaFile?): String? {
        return mediaFile?.uri ?: feedItem?.posterImage?.videoURL
    }

    /**
     * With a media file and blend off, the layout is vertical when the media is taller than wide,
     * or when its height/width ratio is within 0.2 of the view's. For example, 1920x1080 media
     * gives 0.5625, and in a 1000x560 view (0.56) the layout counts as vertical. In blend mode the
     * result is false. Without a media file it uses videoInfo.vertical, or false.
     */
    private fun isVerticalLayout(mediaFile: MediaFile?, w: Int, h: Int): Boolean {
        return mediaFile?.let {
            if (!blend) {
                val mediaRatio = mediaFile.height / mediaFile.width.toFloat()
                (mediaRatio > 1f
                        || abs(h / w.toFloat() - mediaRatio) < (.2f))
            } else {
                return false
            }
        } ?: videoInfo?.vertical ?: false
    }

    /**
     * Only non-VAST items are resized here; VAST items keep their layout sizes. wrapHeight chooses
     * the smaller wrapped dimension set.
     */
    private fun applyTextSizes(wrapHeight: Boolean, widthMeasureSpec: Int, availableHeight: Int) {
        if (!isVast) {
            val res = resources
            var titleSize = 0
            var descriptionSize = 0
            var padding = 0
            var videoTextHeight = 0

            if (wrapHeight) {
                titleSize = res.getDimensionPixelSize(Dimens.title_text_size_wrapped)
                descriptionSize = res.getDimensionPixelSize(Dimens.description_text_size_wrapped)
                padding = res.getDimensionPixelSize(Dimens.text_padding_horizontal_wrapped)
                videoTextHeight = res.getDimensionPixelSize(Dimens.text_padding_vertical_wrapped)
            } else {
                titleSize = res.getDimensionPixelSize(Dimens.title_text_size)
                descriptionSize = res.getDimensionPixelSize(Dimens.description_text_size)
                padding = res.getDimensionPixelSize(Dimens.text_padding_horizontal)
                videoTextHeight = res.getDimensionPixelSize(Dimens.text_padding_vertical)
            }

            title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleSize.toFloat())
            description.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, descriptionSize.toFloat())
            callToActionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, descriptionSize.toFloat())
            videoText.setPadding(padding, videoTextHeight, padding, videoTextHeight)
            // measure text again since text size was changed
            measureChildView(
                videoText,
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.UNSPECIFIED)
            )
        }
    }

    /**
     * Runs from onFinishInflate, bind and setBlend, so colors follow the latest item and blend
     * flag. Blend items use theme colors and the bold typeface. Others parse the item's hex
     * textColor and backgroundColor, falling back to the theme text color and to black.
     */
    private fun applyTheme() {
        val textColor: Int
        val backgroundColor: Int

        if (blend && !isVertical) {
            textColor = context.getColorCompat(Attrs.textPrimary)
            backgroundColor = context.getColorCompat(Attrs.blendBackground)
            title.setTypeface(FlipboardManager.instance.boldTypeface)
        } else {
            textColor = feedItem?.textColor?.let {
                ColorUtils.parseHexColor(it)
            } ?: context.getColorCompat(Attrs.textPrimary)

            backgroundColor = feedItem?.backgroundColor?.let { ColorUtils.parseHexColor(it) }
                ?: Color.BLACK

            title.setTypeface(FlipboardManager.instance.boldSerifTypeface)
        }

        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        // The frame, the video view and this view all get the same background, so letterboxed
        // areas around the video match the card.
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    /**
     * Runs from onMeasure whenever the size changes. Each listener is replaced through a setter,
     * so repeated calls do not stack handlers.
     */
    private fun setupClickListeners() {
        if (isVast && videoUrl != null) {

            setOnClickListener {
                // With no connection the full-screen player is not opened and only a toast is
                // shown.
                if (FlipboardManager.instance.syncManager.isConnected()) {
                    videoView.pause()

                    val previousDuration = videoView.duration

                    // A position near the end is not carried over. For example, duration 30000 and
                    // position 29800 leave 200, which is under 500, so the full-screen player
                    // starts from the beginning (-1).
                    val hasEndLoop =
                        previousDuration - videoView.currentPosition < 500

                    pendingSeekPosition =
                        if (previousDuration <= 0 || hasEndLoop) -1 else videoView.currentPosition
                    VideoActivityLauncher.startVastVideo(
                        findActivity(),
                        this,
                        feedItem,
                        videoUrl,
                        videoInfo?.metric_values,
                        isVertical,
                        pendingSeekPosition,
                        firedImpressions,
                        section,
                    ) { intent ->
                        intent?.extras?.run {
                            getBooleanArray("video_fired_imp")?.let {
                                firedImpressions = it
                            }
                            pendingSeekPosition = getInt("vast_seek_to")
                        }
                    }
                    AdHelper.fireTapToExpandMetrics(
                        feedItem?.adMetricValues,
                        feedItem?.flintAd,
                        videoSession,
                        feedItem?.vast.getTrackingEvents(), false
                    )
                } else {
                    Toast.makeText(
                        context,
                        Strings.network_unavailable,
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
            // The callback value is passed as the progress percentage for the VAST tracking
            // events. At 100 the play button is shown again, posted to the main thread because the
            // callback may come from elsewhere.
            videoView.setDurationCallback {
                AdHelper.fireVideoProgressMetrics(
                    feedItem,
                    it,
                    videoInfo?.metric_values,
                    videoSession,
                    videoView.duration.toFloat(),
                    context,
                    feedItem?.vast.getTrackingEvents(),
                    firedImpressions,
                    false,
                    false
                )

                if (it == 100) {
                    FlipboardManager.instance.runOnMainOrPost {
                        playButton.visibility = View.VISIBLE
                    }
                }

            }
            // Looping is off for VAST (see updateTextViews), so after the end the user restarts
            // playback with this button.
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.play()

            }
        } else {
            // The frame opens the player only when a URL exists and videoInfo is present, but the
            // tap-to-expand metric fires whenever the frame listener runs.
            videoUrl?.let {
                videoFrame.setOnClickListener {
                    videoInfo?.let { videoInfo ->
                        VideoActivityLauncher.startVideo(
                            context,
                            videoInfo,
                            section
                        )
                    }
                    AdHelper.fireTapToExpandMetrics(
                        feedItem?.adMetricValues,
                        feedItem?.flintAd,
                        isPersistentVideoAd = false
                    )
                }
            }
            // The same handler is set on the whole view and on the text block: it logs the click
            // with the item's tracking URLs and opens its sourceURL.
            val videoTextClick = View.OnClickListener {
                AdManager.logAdClick(
                    feedItem?.clickValue,
                    feedItem?.clickTrackingUrls,
                    feedItem?.flintAd, false
                )
                AdManager.handleAdClick(
                    findActivity(),
                    section,
                    feedItem?.flintAd,
                    feedItem?.sourceURL
                )
            }
            setOnClickListener(videoTextClick)
            videoText.setOnClickListener(videoTextClick)
        }
    }

    /**
     * Only blend, non-vertical items restyle the VAST footer; in the other cases nothing here
     * changes the footer colors.
     */
    private fun applyBlendColors() {
        if (blend && !isVertical) {
            vastCallToActionButton.setTextColor(
                context.getColorCompat(
                    Attrs.blendAccent
                )
            )
            vastCallToActionButton.setBackgroundResource(Drawables.blend_cta_background)
            vastLabel.setTextColor(
                context.getColorCompat(
                    Attrs.blendAccent
                )
            )
            captionTextView.setTextColor(context.getColorCompat(Attrs.textPrimary))
        }
    }

    /**
     * VAST items fill the footer views and hide empty ones through setTextOrHide; other items fill
     * title, description and the underlined call-to-action text.
     */
    private fun updateTextViews() {
        feedItem?.let { feedItem ->
            if (isVast) {
                videoView.setLooping(false)
                vastLabel.setTextOrHide(
                    feedItem.reason?.text
                )
                captionTextView.setTextOrHide(feedItem.caption)
                vastCallToActionButton.setTextOrHide(feedItem.cta_text ?: feedItem.callToActionText)
                // Records the current position, or -1 when the duration is not known, then logs
                // the click with the VAST click-tracking URLs and opens the VAST click-through URL
                // rather than the item's sourceURL.
                vastCallToActionButton.setOnClickListener {
                    if (videoView.duration <= 0) {
                        pendingSeekPosition = -1
                    } else {
                        pendingSeekPosition = videoView.currentPosition
                    }
                    AdManager.logAdClick(
                        this.feedItem?.clickValue,
                        this.feedItem?.vast.getClickTrackingUrls(), this.feedItem?.flintAd, false
                    )
                    AdManager.handleAdClick(
                        findActivity(),
                        section,
                        this.feedItem?.flintAd,
                        this.feedItem?.vast.getClickThroughUrl()
                    )
                }
            } else {
                title.text = feedItem.title
                description.text = feedItem.description
                callToActionView.setTextOrHide(this.feedItem?.cta_text ?: this.feedItem?.callToActionText)
            }

        }
    }

    /**
     * Used when no URL was found or playback failed. It swaps the video view for the poster's
     * medium image and shows the same footer or play button that updateFooterVisibility would.
     */
    private fun showFallbackImage() {
        ImageManager.with(context)
            .withFallbackUrl(feedItem?.posterImage?.mediumURL)
            .into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    /**
     * Called on the Playing, Paused and Stopped states. It reveals the VAST footer that bind left
     * INVISIBLE and hides the spinner shown during Preparing.
     */
    private fun updateFooterVisibility() {
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    /**
     * A session is created only when the ad has vendor verification scripts; otherwise any earlier
     * session stays in place. VAST sessions watch the video view, other sessions the whole item
     * view.
     */
    fun createVerificationSession() {
        val ad = item?.flintAd
        ad?.vendor_verification_scripts?.let {
            videoSession = VideoAdSession.create(
                if (isVast) videoView else this,
                context,
                it
            )
        }
    }

    /**
     * The item counts as active only while both the caller's flag and currentPage are true, and
     * that combined value is what goes to the MRAID bridge and back to the caller.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        val newState = active && currentPage
        videoAdHelper.setActive(newState)

        if (activeState != newState) {
            activeState = newState
        }
        return newState
    }

    override fun onViewed(elapsedTimeMs: Long) {
        val metricValues = videoInfo?.metric_values
        val loops = metricValues?.loops
        // Loop metrics are sent only while the video is visible, so nothing is sent once the
        // fallback image has replaced it. The count is loopCount + 1 and is then reset. For
        // example, two completed loops report 3.
        if (loops != null && videoView.visibility == VISIBLE) {
            val looped = videoView.loopCount + 1
            AdManager.logTimedAdMetric(loops, looped.toLong(), item?.flintAd, false, null, false)
            videoView.resetLoopCount()
        }
        if (isVast) {
            val metricValues = videoInfo?.metric_values
            val playbackDuration = metricValues?.playback_duration
            if (playbackDuration != null) {
                val totalWatchedTime = videoView.totalWatchedTime
                // Watched time is logged only for VAST items, and only when it is greater than 1.
                if (totalWatchedTime > 1) {
                    AdManager.logTimedAdMetric(
                        playbackDuration,
                        totalWatchedTime,
                        item?.flintAd,
                        false,
                        null,
                        false
                    )
                }
            }
        }

        val viewedUrls = feedItem?.adMetricValues?.viewed
        viewedUrls?.let {

            // A count of 0 is sent as null, so the value is omitted rather than reported as zero.
            val impn = impressions.get()
            AdManager.logAdMetricWithValues(
                it,
                elapsedTimeMs,
                null,
                if (impn != 0) impn else null,
                false
            )
        }

        // Stops counting seen-ad events; the next onImpression resets the counter and subscribes
        // again.
        subscription?.dispose()
        subscription = null

        // Non-VAST items finish their verification session here and create a fresh one for the
        // next impression. VAST sessions are finished in onDetachedFromWindow instead.
        if (!isVast) {
            videoSession?.finish()
            createVerificationSession()
        }
    }

    /**
     * The order matters: isVast must be set before applyTheme, updateTextViews and
     * createVerificationSession, which all branch on it.
     */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        this.videoInfo = item.videoInfo
        isVast = feedItem?.vast != null
        applyTheme()
        if (isVast) {
            // INVISIBLE rather than GONE, so the footer keeps its measured size for layout until a
            // video state or the fallback image makes it visible.
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            val reasonText = item.reason?.text
            if (reasonText != null) {
                promotedLabel.text = reasonText
            } else {
                promotedLabel.text = context.getString(Strings.promoted_default)
            }
        }
        updateTextViews()
        createVerificationSession()
        videoView.setOnBufferingUpdateListener(bufferingListener)

        tag = item
    }

    /**
     * Starts the verification session; only non-VAST items record the impression through it. It
     * then restarts the seen-ad counter, which matches ads by identity with the item's flintAd.
     */
    override fun onImpression() {
        videoSession?.start()
        if (!isVast) {
            videoSession?.recordImpression()
        }
        impressions.set(0)
        subscription = AdManager.seenAds.events()
            .doOnNext { ad: Ad? ->
                if (ad === feedItem?.flintAd) {
                    impressions.incrementAndGet()
                }
            }
            .subscribe()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration happens only if a URL was already chosen by an earlier measure. Each
        // network-available event from the sync manager resumes the inline video, and bindToView
        // ties the subscription to this view.
        videoUrl?.let {
            FlipboardManager.instance.syncManager
                .events()
                .filter { event -> event is NetworkAvailable }
                .bindToView(this)
                .subscribe {
                    // resume playback once the network is available again
                    videoView.play()
                }
        }
    }

    override fun onDetachedFromWindow() {
        // For VAST items the session lives as long as the view is attached.
        if (isVast) {
            videoSession?.finish()
        }
        super.onDetachedFromWindow()
    }

    /**
     * The video-state subscription is made once per inflation and drives the spinner, the footer,
     * the pending seek and the error fallback.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        applyTheme()
        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        videoView.videoStateObservable
            .doOnNext {
                when (it.state) {
                    VideoState.Playing,
                    VideoState.Paused,
                    VideoState.Stopped -> {
                        updateFooterVisibility()
                    }
                    VideoState.Preparing -> progressBar.visibility = View.VISIBLE
                    VideoState.Prepared -> {
                        // Seeks only after Prepared, because a seek on an unprepared player could
                        // be lost. The value is cleared so later Prepared events do not seek
                        // again.
                        if (pendingSeekPosition > 0) {
                            videoView.seekTo(pendingSeekPosition)
                            pendingSeekPosition = -1
                        }
                    }
                    VideoState.Error -> {
                        CrashReporter.recordException(IllegalStateException("Error playing video"))
                        // Without a poster image the error is only recorded and the video view
                        // stays in place.
                        feedItem?.posterImage?.let {
                            showFallbackImage()
                        }
                    }
                    else -> {
                    }
                }
            }.subscribe(ObserverAdapter())
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val left = paddingLeft
        val right = width - paddingRight
        val height = b - t

        // VAST layout has three cases. Vertical puts the footer at the bottom over a full-size
        // frame. Plain centers the frame and footer as a block. Blend centers the promoted label,
        // frame and footer as a block.
        if (isVast) {
            if (isVertical) {
                MarginLayout.layoutChildBottom(
                    vastFooterLayout,
                    height - paddingBottom,
                    left,
                    right,
                    Gravity.CENTER_VERTICAL
                )
                MarginLayout.layoutChildTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else if (!blend) {
                // Example: height 1000, video view 600 and footer 200 give a block of 800, so the
                // offset is 100. If the scaled video is 500 tall, topMargin is 50 and the footer
                // starts at 100+600-50=650, right under the visible picture.
                val cta_height = videoView.measuredHeight + vastFooterLayout.measuredHeight

                val heightOffset = (height - cta_height) / 2
                MarginLayout.layoutChildTop(videoFrame, heightOffset, 0, width, Gravity.CENTER)
                val topMargin = (videoView.measuredHeight - videoView.scaledHeight) / 2
                MarginLayout.layoutChildTop(
                    vastFooterLayout,
                    heightOffset + videoView.measuredHeight - topMargin,
                    0,
                    width,
                    Gravity.CENTER
                )
            } else {
                val blendPadding = resources.getDimensionPixelSize(Dimens.blend_padding)
                val blendHeightOffset = resources.getDimensionPixelSize(Dimens.blend_padding_vertical)
                setPadding(blendPadding, blendHeightOffset, blendPadding, blendHeightOffset)
                vastFooterLayout.setPadding(0, blendPadding, 0, 0)
                // The promoted label's height counts toward the block only when it is not GONE;
                // onMeasure hides it in some VAST cases.
                val cta_height = if (promotedLabel.visibility == View.GONE) {
                    videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                } else {
                    videoFrame.measuredHeight + vastFooterLayout.measuredHeight + promotedLabel.measuredHeight
                }

                val heightOffset = (height - cta_height) / 2
                // layoutChildTop's return value is added to the running top, so each child is
                // stacked below the one before it.
                val frameTop = heightOffset +
                        MarginLayout.layoutChildTop(promotedLabel, heightOffset, 0, width, Gravity.CENTER_VERTICAL)
                val footerTop = frameTop +
                        MarginLayout.layoutChildTop(videoFrame, frameTop, 0, width, Gravity.CENTER)
                MarginLayout.layoutChildTop(vastFooterLayout, footerTop, 0, width, Gravity.CENTER)
            }
        } else {
            // Non-VAST items keep the promoted label at the top. The text goes below the frame, or
            // is pinned near the bottom over a full-size frame when the layout is vertical.
            MarginLayout.layoutChildTop(promotedLabel, 0, left, right, Gravity.NO_GRAVITY)
            if (isVertical) {
                MarginLayout.layoutChildBottom(
                    videoText,
                    height - resources.getDimensionPixelSize(Dimens.vertical_text_bottom_offset),
                    left,
                    right,
                    Gravity.CENTER_VERTICAL
                )
                MarginLayout.layoutChildTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                MarginLayout.layoutChildTop(
                    videoText,
                    MarginLayout.getMeasuredHeightWithMargins(promotedLabel) +
                            MarginLayout.getMeasuredHeightWithMargins(videoFrame),
                    left,
                    right,
                    Gravity.CENTER_VERTICAL
                )
                MarginLayout.layoutChildTop(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are used as exact sizes whatever the spec mode, and setMeasuredDimension
        // reports them unchanged.
        val unspecifiedWidth = MeasureSpec.getSize(widthMeasureSpec)
        val unspecifiedHeight = MeasureSpec.getSize(heightMeasureSpec)

        val mediaFiles: List<MediaFile>? =
            feedItem?.vast.getMediaFiles()

        val mediaFile = mediaFiles.selectMediaFile()
        // Mode, URL, crop and listeners are recomputed only when the new size differs from the
        // last measured one, as on the first measure.
        if (unspecifiedWidth != measuredWidth || unspecifiedHeight != measuredHeight) {
            isVertical = isVerticalLayout(mediaFile, unspecifiedWidth, unspecifiedHeight)
            videoUrl = getVideoUrlFrom(mediaFile)
            // Crop-to-fit is on for vertical VAST and for non-vertical plain ads.
            videoView.setCropToFit(if (isVast) isVertical else !isVertical)
            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(
                    context,
                    Colors.vertical_video_foreground
                )
            }
            val url = videoUrl
            if (url != null) {
                videoView.setVideoUrl(url)
            } else {
                CrashReporter.recordException(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }

            setupClickListeners()
            applyBlendColors()
        }


        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        var availableHeight = unspecifiedHeight - vastFooterLayout.measuredHeight
        if (isVast) {
            // Example: height 1000, footer 100 and label 50 leave 900 available, and
            // (900-50)*1.6=1360 > 1000, so a VAST item with a title shows the title in the label.
            // Otherwise the label is set GONE and is not re-shown by this view.
            val isViewTooSmallForPromotedLabel =
                (availableHeight - promotedLabel.measuredHeight) * 1.6 > unspecifiedHeight
            if (isViewTooSmallForPromotedLabel && feedItem?.title != null) {
                promotedLabel.text = feedItem?.title
            } else {
                promotedLabel.visibility = View.GONE
            }
        }
        if (promotedLabel.visibility != View.GONE) {
            availableHeight -= promotedLabel.measuredHeight
        }
        // Only the plain square case uses this limit. Example: available height 800 gives a limit
        // of 640, so a 720-wide view wraps to a 640x640 frame with smaller text, while a 600-wide
        // view gets 600x600.
        val heightLimit = (availableHeight * .8).toInt()
        var wrapHeight = false

        val spec1Width: Int
        val videoFrameHeight: Int
        if (isVertical) {
            spec1Width = unspecifiedWidth
            videoFrameHeight = unspecifiedHeight
        } else if (blend) {
            spec1Width = unspecifiedWidth
            videoFrameHeight = availableHeight
        } else if (!isVast) {
            wrapHeight = unspecifiedWidth > heightLimit
            spec1Width = if (wrapHeight) heightLimit else unspecifiedWidth
            videoFrameHeight = spec1Width
        } else {
            spec1Width = unspecifiedWidth
            // VAST frames keep the media's aspect ratio, capped by the available height. Example:
            // width 1080 and 1920x1080 media give 1080/1.777≈607. Without a media file the ratio
            // is 1, giving a square.
            val expectedHeight =
                (unspecifiedWidth / if (mediaFile == null) 1f else mediaFile.width / mediaFile.height.toFloat()).toInt()
            videoFrameHeight = min(expectedHeight, availableHeight)
        }

        applyTextSizes(wrapHeight, widthMeasureSpec, availableHeight)
        val spec1WidthMeasure = MeasureSpec.makeMeasureSpec(spec1Width, MeasureSpec.EXACTLY)
        val spec1HeightMeasure: Int = if (!isVertical) {
            // If frame, label and text do not fit in the full height, the text is re-measured at
            // wrapped sizes and the frame gets whatever height is left.
            if (unspecifiedHeight > videoFrameHeight + promotedLabel.measuredHeight + videoText.measuredHeight) {
                videoFrameHeight
            } else {
                // text/promotedLabel does not fit, recalculate
                applyTextSizes(true, widthMeasureSpec, availableHeight)
                // as space is limited, try to squeeze everything to available height
                availableHeight - videoText.measuredHeight - vastFooterLayout.measuredHeight
            }
        } else {
            videoFrameHeight
        }.let { spec1HeightMeasure ->
            MeasureSpec.makeMeasureSpec(spec1HeightMeasure, MeasureSpec.EXACTLY)
        }

        measureChildView(videoFrame, spec1WidthMeasure, spec1HeightMeasure)

        setMeasuredDimension(unspecifiedWidth, unspecifiedHeight)
    }

    /**
     * Re-themes immediately. Measure and layout pick up the new flag on their next pass.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyTheme()
    }

    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {

    }

    /**
     * Only stored; it takes effect at the next onActiveChanged call.
     */
    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        currentPage = isCurrentPage
    }
}
