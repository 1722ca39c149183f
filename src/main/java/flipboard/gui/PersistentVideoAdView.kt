package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.ads.VideoAdSession
import app.ads.getClickThroughUrl
import app.ads.getClickTrackingUrls
import app.ads.getMediaFiles
import app.ads.getTrackingEvents
import app.ads.pickLargestMp4
import com.google.android.exoplayer2.ui.PlayerView
import app.android.util.getThemeDataValue
import app.android.util.inverseLerp
import app.android.util.setTextOrHide
import flipboard.gui.board.AdHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AppSettings
import flipboard.service.BriefingAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.MraidBridge
import app.ads2.VideoActivityLauncher
import app.ads2.findActivity
import listeners.ActiveStateListener
import resources.R
import kotlin.math.roundToInt

/**
 * A View displaying a VAST video ad at a 16:9 aspect ratio, together with a caption, a label,
 * a call-to-action link, a report button and a dismiss button.
 *
 * Playback starts and ends with the active state of this View.
 * [BriefingAdManager.allowFetch] is called once playback is complete or the View is dismissed.
 */
internal class PersistentVideoAdView(context: Context, layoutResId: Int) : MarginLayout(context),
    ActiveStateListener, MraidBridge.VisibilityListener, FloatingViewHolder<PersistentVideoAdView> {
    /**
     * Spacing used for the collapsed positions and the collapse distance.
     */
    private val margin =
        resources.getDimensionPixelSize(R.dimen.md_margin2nd)
    /**
     * This contains the video.
     */
    private val playerView: PlayerView

    /**
     * The play button that overlays the video.
     */
    private val playButton: View

    /**
     * The loading indicator shown while the video loads.
     */
    private val loadingIndicator: View

    private val videoAdController: VideoAdPlayer

    /**
     * Clickable ad container with margins.
     */
    private val adContainer: FrameLayout

    /**
     * View containing the call-to-action text; clicking it opens the ad's click-through URL.
     */
    private val vastLinkView: TextView

    /**
     * View containing the caption of the ad.
     */
    private val captionView: TextView

    /**
     * Ad label; when collapsed it moves next to the dismiss button.
     */
    private val labelView: TextView

    /**
     * Button that opens the report options for the ad.
     */
    private val reportButton: View

    /**
     * Button to dismiss this view.
     */
    private val dismissButton: View

    /**
     * A progress bar that shows the playback progress.
     */
    private val progressBar: FLProgressBar by bindView(R.id.persistent_video_ad_progress)

    /**
     * true if the report button is enabled.
     */
    private val reportEnabled: Boolean

    private lateinit var videoUrl: String

    private lateinit var adItem: FeedItem

    private lateinit var firedQuartileMetrics: BooleanArray

    /**
     * Optional listener that gets notified when this view is dismissed.
     */
    private var dismissListener: FloaterDismissListener? = null

    /**
     * This is set in [bindAd].
     */
    private lateinit var adManager: BriefingAdManager

    private lateinit var section: Section

    /**
     * Verification session created from the ad's vendor verification scripts.
     */
    private var omidSession: VideoAdSession? = null

    /**
     * Tracks the visibility of this view and reports impressions and view time back to it.
     */
    private val viewabilityHelper: MraidBridge

    /**
     * The autoplay flag passed to [bindAd].
     */
    private var autoPlay: Boolean = false

    /**
     * The last progress reported by the video player.
     */
    private var videoProgress: Float = 0.toFloat()

    /**
     * The maximum amount of layout space that is allowed to scroll off-screen above the
     * top of the contents. This is computed after calls to onMeasure().
     */
    private var collapseDistance: Int = 0

    /**
     * The translationY to apply to the container view when the floater is collapsed. This is
     * computed after calls to onLayout().
     */
    private var containerTranslationY: Float = 0.toFloat()

    /**
     * The translationY to apply to the progress bar when the floater is collapsed.
     */
    private var progressTranslationY: Float = 0.toFloat()

    /**
     * The translationXY to apply to the label view, when the container has fully "de-clipped".
     */
    private var labelTranslationX: Float = 0.toFloat()

    private var labelTranslationY: Float = 0.toFloat()

    /**
     * The amount to scale the labelView so that it fits beside the collapsed container.
     */
    private var collapsedScale: Float = 0.toFloat()

    /**
     * The translationY to apply to the call-to-action view when the floater has fully "de-clipped".
     */
    private var ctaTranslationY: Float = 0.toFloat()

    /**
     * The translationY to apply to the report button, when the floater has fully "de-clipped".
     */
    private var reportTranslationY: Float = 0.toFloat()

    /**
     * The last expand fraction applied in [applyProgress].
     */
    private var lastFraction: Float = 0.toFloat()

    private val self: PersistentVideoAdView
    private val videoListener = object : VideoAdPlayer.PlaybackCallbacks {
        override fun onProgress(videoProgress: Float, position: Long) {
            // Only a changed progress value updates the bar and fires progress metrics.
            if (this@PersistentVideoAdView.videoProgress != videoProgress) {
                this@PersistentVideoAdView.videoProgress = videoProgress
                // The bar update and completion handling are posted to this view's queue; the
                // metrics below are fired straight away.
                post {
                    progressBar.setProgress(videoProgress)
                    // Completion is only detected when the progress is exactly 100.
                    if (videoProgress == 100f) {
                        // Playback finished: notify the dismiss listener and allow new fetches.

                        adItem.flintAd?.position?.let {
                            dismissListener?.onFloaterDismissed(
                                it
                            )
                        }
                        adManager.allowFetch()
                    }
                }
                val fullBleedTrackingUrls = adItem.vast.getTrackingEvents()
                AdHelper.fireVideoProgressMetrics(
                    adItem,
                    videoProgress.toInt(),
                    adItem.videoInfo?.metric_values,
                    omidSession,
                    position.toFloat(),
                    context,
                    fullBleedTrackingUrls,
                    firedQuartileMetrics,
                    false,
                    adManager.fromBriefing,
                    autoPlay
                )
            }
        }

        override fun onSessionEnd(position: Long, duration: Int) {
            adItem.videoInfo?.metric_values?.playback_duration?.let { playbackDuration ->
                if (position > 1) {
                    AdManager.logTimedAdMetric(
                        playbackDuration,
                        position,
                        adItem.flintAd,
                        false, false, adManager.fromBriefing
                    )
                }
            }
        }

        override fun onBufferingComplete() {
            omidSession?.loadVideo(true)
        }

        override fun onPlayingChanged(isPlaying: Boolean) {

        }
    }

    /**
     * Returns this instance.
     */
    override fun getView(): PersistentVideoAdView = self

    init {
        self = this

        // Inflate...
        LayoutInflater.from(getContext()).inflate(layoutResId, this)

        // Add vertical padding...
        val vertMargin = resources.getDimensionPixelSize(R.dimen.md_margin)
        setPadding(0, vertMargin, 0, vertMargin)
        setBackgroundColor(getThemeDataValue(context, R.attr.colorBackgroundSecondary))

        playerView = findViewById(R.id.persistent_video_ad_video_player_view)
        playButton = findViewById(R.id.persistent_video_ad_video_play_button)
        loadingIndicator = findViewById(R.id.persistent_video_ad_video_loading_indicator)
        videoAdController = VideoAdPlayer(playerView, this.loadingIndicator, playButton)

        // The clickable container opens the video in a separate activity.
        val vastAdLink = findViewById<FrameLayout>(R.id.vast_video_container)
        vastAdLink.setOnClickListener {
            onVideoClick(vastAdLink)
        }
        this.adContainer = vastAdLink

        captionView = findViewById(R.id.persistent_video_ad_caption)
        labelView = findViewById(R.id.persistent_video_ad_label)
        vastLinkView = findViewById(R.id.vast_link)
        vastLinkView.setOnClickListener {
            onVastClick(vastLinkView)
        }
        reportButton = findViewById(R.id.report_button)
        reportButton.setOnClickListener {
            onReportClick(reportButton)
        }
        dismissButton = findViewById(R.id.close_button)
        // Hidden to match a fraction of 0, which applyProgress would skip as unchanged.
        dismissButton.visibility = View.INVISIBLE
        dismissButton.alpha = 0.0f
        dismissButton.setOnClickListener {
            onDismissClick()
        }

        viewabilityHelper = MraidBridge(this)

        // Keeps the label at full size until onLayout computes the real scale.
        collapsedScale = 1.0f
        // Read once per view; a later config change does not affect this instance.
        reportEnabled = !AppSettings.getConfig().disableAdReportButton
    }

    private fun onVideoClick(container: FrameLayout) {
        // Pausing keeps the inline video from playing under the video activity.
        videoAdController.pause()
        VideoActivityLauncher.openVideoActivity(
            findActivity(container),
            container,
            adItem,
            videoUrl,
            adItem.videoInfo?.metric_values,
            false,
            videoAdController.currentPosition.toInt(),
            firedQuartileMetrics,
            section
        ) { intent ->
            intent?.extras?.let { extras ->
                extras.getBooleanArray("video_fired_imp")?.let { firedQuartileMetrics = it }
                // Resumes inline playback where the full-screen video stopped.
                videoAdController.seekTo(extras.getInt("vast_seek_to"))
                // Completion in the video activity is handled like a dismiss: notify the listener
                // and allow new fetches.
                if (extras.getBoolean("result_data_playback_completed")) {
                    adItem.flintAd?.position?.let { dismissListener?.onFloaterDismissed(it) }
                    adManager.allowFetch()
                }
            }
        }
        AdHelper.fireTapToExpandMetrics(
            adItem.videoInfo?.metric_values,
            adItem.flintAd,
            omidSession,
            adItem.vast.getTrackingEvents(),
            adManager.fromBriefing
        )
    }

    private fun onVastClick(view: TextView) {
        // Playback is paused before the click-through is opened.
        videoAdController.pause()
        AdManager.logAdClick(
            adItem.clickValue,
            adItem.vast.getClickTrackingUrls(),
            adItem.flintAd,
            true
        )
        AdManager.handleAdClick(
            findActivity(view),
            null,
            adItem.flintAd,
            adItem.vast.getClickThroughUrl()
        )
    }

    private fun onReportClick(view: View) {
        AdHelper.showReportAdDialog(findActivity(view), section, adItem, view)
    }

    private fun onDismissClick() {
        // The listener is only told when the ad has a position, but fetching is re-allowed either
        // way.
        adItem.flintAd?.position?.let { dismissListener?.onFloaterDismissed(it) }
        adManager.allowFetch()
        val analytics = FlipboardManager.instance.firebaseAnalytics
        analytics.logEvent("persistent_video_ad_dismissed", Bundle().apply {
            // Logs the progress as a whole number.
            putInt("progress", progressBar.progress.toInt())
        })
    }

    /**
     * Optional listener that gets notified when this view is dismissed.
     */
    override fun setOnFloaterDismissListener(listener: FloaterDismissListener?) {
        dismissListener = listener
    }

    override fun getCollapseDistance(): Int {
        return collapseDistance
    }

    /**
     * Call to load the Ad and launch the associated video.
     */
    fun bindAd(adManager: BriefingAdManager, section: Section, ad: Ad, autoPlay: Boolean = false) {

        videoAdController.clear()

        videoProgress = 0f
        // Returns before binding when the ad has no item or no MP4 media file; the player stays
        // cleared and the later fields keep their previous values.
        this.adItem = ad.item ?: return
        this.section = section

        val videoHref =
            adItem.vast.getMediaFiles().pickLargestMp4()?.uri
                ?: return

        videoUrl = videoHref

        videoAdController.bind(videoHref, adItem.mimeType, videoListener)

        this.autoPlay = autoPlay
        this.adManager = adManager
        // These flags are passed to the progress metrics and to the video activity, which may
        // replace the array with its own.
        firedQuartileMetrics = adManager.getAdFlags(ad)

        val flintAd = adItem.flintAd
        val vendorVerificationScripts = flintAd?.vendor_verification_scripts

        val impressionLogged = flintAd?.impressionLogged
        // A verification session is only created when scripts exist and the impression has not
        // been logged yet.
        omidSession = if (vendorVerificationScripts != null && impressionLogged != true) {
            VideoAdSession.create(
                playerView, context,
                vendorVerificationScripts
            )
        } else {
            null
        }

        setTextOrHide(captionView, adItem.caption)
        setTextOrHide(
            vastLinkView,
            adItem.cta_text ?: adItem.callToActionText
        )

        reportButton.visibility = if (!reportEnabled) View.GONE else View.VISIBLE
    }

    override fun applyProgress(expandFraction: Float) {
        // The first call with 0 is skipped too, so the starting state set in init must already
        // match a fraction of 0.
        if (lastFraction == expandFraction) {
            return  // The expand fraction has not changed, ignore the change.
        }
        lastFraction = expandFraction

        // container scale and translations.
        val containerScale = 1.0f - 0.5f * expandFraction // half size.
        adContainer.scaleX = containerScale
        adContainer.scaleY = containerScale
        adContainer.translationY = containerTranslationY * expandFraction
        progressBar.scaleX = containerScale // half size.
        progressBar.translationY = progressTranslationY * expandFraction

        // compute a "clipped" alpha.
        val clipAlphaIn =
            1f - expandFraction.coerceAtMost(0.1f).inverseLerp(0f, 0.1f)
        // coerceAtLeast(0.9f) makes this value stay at its 0.9 end for any fraction below 0.9.
        val clipAlphaOut =
            expandFraction.coerceAtLeast(0.9f).inverseLerp(0.9f, 1f)
        // Between 0.1 and 0.9, and outside 0..1, the label, link and report button are fully
        // transparent, so the jumps below are never seen.
        val clipAlpha = when (expandFraction) {
            in 0f..0.1f -> clipAlphaIn
            in 0.9f..1f -> clipAlphaOut
            else -> 0f
        }

        // Views that are GONE are left alone; only VISIBLE and INVISIBLE are switched here, so a
        // hidden caption is never brought back.
        if (captionView.visibility != View.GONE) {
            captionView.alpha = clipAlphaIn
            captionView.visibility = if (clipAlphaIn == 0f) View.INVISIBLE else View.VISIBLE
        }
        if (labelView.visibility != View.GONE) {
            // The label jumps to its collapsed position at 0.5 rather than sliding, while
            // clipAlpha is 0.
            labelView.translationX =
                if (expandFraction <= 0.5f) 0f else labelTranslationX
            labelView.translationY =
                if (expandFraction <= 0.5f) 0f else labelTranslationY
            labelView.scaleX =
                if (expandFraction <= 0.5f) 1f else collapsedScale
            labelView.scaleY =
                if (expandFraction <= 0.5f) 1f else collapsedScale
            labelView.alpha = clipAlpha
        }
        if (vastLinkView.visibility != View.GONE) {
            vastLinkView.translationY = ctaTranslationY * expandFraction
            vastLinkView.alpha = clipAlpha
            vastLinkView.visibility = if (clipAlpha == 0f) View.INVISIBLE else View.VISIBLE
        }
        // Checked via reportEnabled rather than visibility, because bindAd sets the button to GONE
        // when reporting is disabled.
        if (reportEnabled) {
            reportButton.translationY = reportTranslationY * expandFraction
            reportButton.alpha = clipAlpha
            reportButton.visibility = if (clipAlpha == 0f) View.INVISIBLE else View.VISIBLE
        }

        // The dismiss button only appears for fractions of 0.9 and above.
        dismissButton.alpha = clipAlphaOut
        dismissButton.visibility = if (clipAlphaOut == 0f) View.INVISIBLE else View.VISIBLE
    }

    override fun onActiveChanged(active: Boolean): Boolean {
        if (active) {
            videoAdController.start()
        } else {
            videoAdController.end()
        }

        // Viewability tracking follows the active state, as playback does.
        viewabilityHelper.setActive(active)
        return active
    }

    override fun onViewed(timestampMillis: Long) {

        var adMetricValues = adItem.adMetricValues
        adMetricValues?.viewed?.let { AdManager.logAdMetricWithValues(it, timestampMillis, null, null, adManager.fromBriefing) }

        // The session ends once the view is counted as viewed; clearing it makes later session
        // calls no-ops.
        omidSession?.finish()
        omidSession = null
    }

    override fun onImpression() {
        val flintAd = adItem.flintAd
        if (flintAd != null) {
            if (!flintAd.impressionLogged) {
                // The impression is only recorded when the ad has not logged one yet.
                BriefingAdManager.recordImpression()
            }
            // Runs only when the ad has a flintAd.
            omidSession?.start()
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Bounds are in this view's own coordinates, so the parent offsets are taken away.
        val rightBound = right - left - paddingRight
        val bottomBound = bottom - top
        val cachedBottomBound = bottomBound - paddingBottom

        var cursorTop = paddingTop
        cursorTop += MarginLayout.utils.layoutTop(
            adContainer,
            cursorTop,
            paddingLeft,
            rightBound,
            Gravity.CENTER_HORIZONTAL
        )
        cursorTop += MarginLayout.utils.layoutTop(
            progressBar,
            cursorTop,
            paddingLeft,
            rightBound,
            Gravity.CENTER_HORIZONTAL
        )
        cursorTop += MarginLayout.utils.layoutTop(
            captionView,
            cursorTop,
            paddingLeft,
            rightBound,
            Gravity.LEFT
        )
        // The label is left-aligned on the row below the caption, and the report button is
        // right-aligned on the same row.
        MarginLayout.utils.layoutLeftAligned(
            labelView,
            paddingLeft, cursorTop,
            cachedBottomBound, Gravity.CENTER_VERTICAL
        )

        var horizontalCursor = rightBound
        horizontalCursor -= MarginLayout.utils.layoutRightAligned(
            reportButton,
            horizontalCursor, cursorTop,
            cachedBottomBound, Gravity.CENTER_VERTICAL
        )
        // The link is placed to the left of the report button, which has already taken its width
        // from the cursor.
        MarginLayout.utils.layoutRightAligned(
            vastLinkView,
            horizontalCursor, cursorTop,
            cachedBottomBound, Gravity.CENTER_VERTICAL
        )

        // Place the dismiss button after layout is complete.
        val distance = collapseDistance
        val maxHeight =
            Math.max(labelView.height, dismissButton.height)
        // The dismiss button sits at the collapse line, centered within the taller of itself and
        // the label, so it is the first row still visible when collapsed.
        MarginLayout.utils.layoutTop(
            dismissButton,
            distance + (maxHeight - dismissButton.height) / 2,
            paddingLeft,
            rightBound, Gravity.RIGHT
        )

        // Update collapsed values.
        containerTranslationY = margin + distance - adContainer.top.toFloat()
        // Pulls the progress bar down to one margin above the bottom.
        progressTranslationY = bottomBound - margin - progressBar.bottom.toFloat()
        // Lines up the label's right edge with the dismiss button's left edge; the label's pivotX
        // at its right edge keeps that edge fixed when it is scaled.
        labelTranslationX = dismissButton.left.toFloat() - labelView.right.toFloat()
        labelTranslationY =
            (distance + (maxHeight - labelView.height) / 2 - labelView.top).toFloat()

        // Width left beside the half-size container. For dismiss left 1000, left 0, container 1080
        // and margin 32: 1000 - 0 - 540 - 64 = 396, so a 500 px label is scaled to 0.792.
        val ctaContainerWidth =
            dismissButton.left.toFloat() - left - adContainer.width * 0.5f - (margin * 2).toFloat()
        collapsedScale = if (ctaContainerWidth < labelView.width) {
            ctaContainerWidth / labelView.width
        } else {
            1f
        }
        ctaTranslationY = bottomBound - margin - vastLinkView.bottom.toFloat()
        reportTranslationY = bottomBound - margin - reportButton.bottom.toFloat()
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        // This method works by taking the total layout width, computing a nearest 16:9 aspect ratio
        // fit, and then measuring the child views so that they mimic a stack-layout, with the owning
        // container being the size that it needs to be.
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val videoLayoutParams = adContainer.layoutParams as ViewGroup.MarginLayoutParams
        val videoHorizontalMarginSum =
            paddingLeft + paddingRight + videoLayoutParams.leftMargin + videoLayoutParams.rightMargin
        // The video fills the width left after this view's padding and the container's margins.
        val videoWidth = measuredWidth - videoHorizontalMarginSum
        // (targetWidth / 16) * 9 == targetHeight, therefore (targetWidth / 16f) * 9f == targetWidth / (16/9f)
        val videoHeight = (videoWidth / (16f / 9f)).roundToInt()
        adContainer.measure(
            View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)
        )

        // From top, we consist of the following vertically-stacked elements:
        // > video-container, progress-bar, captionContainer, lower-row
        // Our lower-row consists of the labelView, the vastLinkView and the reportButton, with the close
        // button "floating" above.
        // Our final box is 100% the width of our parent, and our height is the sum of our child box heights.
        var totalHeight = MarginLayout.utils.getOuterHeight(adContainer)
        measureChildWithMargins(progressBar, widthMeasureSpec, 0, heightMeasureSpec, 0)
        totalHeight += MarginLayout.utils.getOuterHeight(progressBar)

        measureChildWithMargins(captionView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        totalHeight += MarginLayout.utils.getOuterHeight(captionView)

        // Measure the link and the report button first; the label gets the remaining width.
        measureChildWithMargins(vastLinkView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(reportButton, widthMeasureSpec, 0, heightMeasureSpec, 0)

        val combinedDimens = MarginLayout.utils.getOuterWidth(vastLinkView) +
                MarginLayout.utils.getOuterWidth(reportButton)

        // The link and the report button are measured first so their combined outer width can be
        // passed as used width; the label gets only what remains of the row.
        measureChildWithMargins(
            labelView, widthMeasureSpec, combinedDimens,
            heightMeasureSpec, 0
        )

        // Compute the height of the row by lining the views up side-by-side.
        val combinedHeights = Math.max(
            MarginLayout.utils.getOuterHeight(vastLinkView),
            Math.max(MarginLayout.utils.getOuterHeight(labelView), MarginLayout.utils.getOuterHeight(reportButton))
        )
        totalHeight += combinedHeights

        measureChildWithMargins(dismissButton, widthMeasureSpec, 0, heightMeasureSpec, 0)
        // Padding is added once, after all child rows.
        totalHeight += paddingTop + paddingBottom

        // The part of the height that may scroll off, leaving only margin, half the video height,
        // the progress bar and margin again. With a 1080 px wide video (608 px tall), a 16 px bar
        // and margin 32, 32 + 304 + 16 + 32 = 384 px stay visible.
        collapseDistance =
            (totalHeight - (margin + (adContainer.measuredHeight * 0.5f).toInt() + progressBar.measuredHeight + margin))

        // Configure pivots.
        adContainer.pivotX = 0f
        adContainer.pivotY = 0f
        labelView.pivotX = labelView.width.toFloat()
        labelView.pivotY = labelView.height / 2f
        progressBar.pivotX = 0f

        setMeasuredDimension(measuredWidth, totalHeight)
    }
}
