/*
 * Renders one sponsored feed item as a card and animates it into a collapsed floating strip.
 * bindAd must run first, because click handlers, measuring and the active-state callbacks read the
 * items it stores. It fills the text, then takes one of two media paths: the Google native ad
 * media in dfpWrapper, or a plain image with its own click wiring. onMeasure sizes the media from
 * an aspect ratio within the available height, and onLayout places the children and precomputes
 * the translation and scale targets that applyProgress applies as the FloatingViewHolder reports
 * collapse progress. createNativeAdView, if used, must follow bindAd because it reads which asset
 * views are visible.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import listeners.ActiveStateListener
import app.android.util.getDrawableOrThrow
import app.android.util.getThemeDataValue
import app.android.util.inverseLerp
import app.android.util.lerp
import app.android.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.FloaterDismissListener
import flipboard.gui.FloatingViewHolder
import flipboard.gui.MarginLayout
import flipboard.gui.board.AdHelper
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import resources.R
import app.ads2.ImageManager
import app.ads2.MraidBridge
import app.ads2.findActivity
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * layoutResId is inflated into this view. sponsoredSlugOnTop chooses between two arrangements of
 * the slug and bottom row in both measuring and layout. maxHeight, when set, replaces the parent's
 * height spec with an AT_MOST cap.
 */
class ConstructedNativeAdView(
        context: Context,
        layoutResId: Int,
        private val sponsoredSlugOnTop: Boolean,
        private val maxHeight: Int?
) : MarginLayout(context), ActiveStateListener, MraidBridge.VisibilityListener {

    /**
     * Kotlin runs initializers in declaration order, so this inflation happens before the
     * findViewById properties below look up their views.
     */
    init {
        View.inflate(context, layoutResId, this)
        setBackgroundColor(context.getThemeDataValue(R.attr.background_primary))
    }

    /**
     * Both are set only by bindAd, so any click, onViewed or onImpression before binding throws.
     * If refersTo is null, bindAd stores adItem but returns before assigning contentItem.
     */
    private lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem
    private val pageOffsetHelper = MraidBridge(this)

    private val titleView: TextView = findViewById(R.id.constructed_native_ad_title)
    private val promotedTextView: TextView = findViewById(R.id.constructed_native_ad_promoted_text)
    private val callToActionView: TextView = findViewById(R.id.constructed_native_ad_call_to_action)
    private val overflowButton: View = findViewById(R.id.constructed_native_ad_overflow_button)
    private val imageView: FLMediaView = findViewById(R.id.constructed_native_ad_image)
    private val excerptView: TextView = findViewById(R.id.constructed_native_ad_excerpt)
    private val advertiserView: TextView = findViewById(R.id.constructed_native_ad_advertiser)
    private val dfpWrapper: View = findViewById(R.id.constructed_native_ad_dfp_wrapper)
    private val dfpMediaView: MediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview)
    private val adChoicesContainer: ViewGroup = findViewById(R.id.constructed_native_ad_choices_container)
    private val publisherLogoContainer: View = findViewById(R.id.constructed_native_ad_publisher_logo_container)
    private val publisherLogoView: ImageView = findViewById(R.id.constructed_native_ad_publisher_logo)
    private val mediaPlayButton: ImageView = findViewById(R.id.dfp_mediaview_play_button)
    private val mediaMuteButton: ImageView = findViewById(R.id.dfp_mediaview_mute_button)
    /**
     * A tap reports the ad's flintAd position to the dismiss listener. Nothing happens if flintAd,
     * its position or the listener is null.
     */
    private val clickOverlay = findViewById<View>(R.id.constructed_native_ad_click_overlay).apply {
        // Hidden until the collapse progress fades it in.
        visibility = View.INVISIBLE
        alpha = 0f
        setOnClickListener {
            adItem.flintAd?.position?.let {
                floaterDismissListener?.onFloaterDismissed(it)
            }
        }
    }
    private val backgroundView: View = findViewById(R.id.constructed_native_ad_background)

    /**
     * Created once and reused across binds. bindAd empties adChoicesContainer before adding it
     * again, so the view is never added while it still has a parent.
     */
    private val adChoicesIcon = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_width),
                resources.getDimensionPixelSize(R.dimen.ad_choices_icon_height))

        setOnClickListener {
            val activity = findActivity()
            // AdManager receives the flintAd and the AdChoices click URL of the referenced item,
            // not of the wrapping ad item.
            AdManager.handleAdClick(activity, null, contentItem.flintAd, contentItem.adChoicesClickUrl)
        }
    }

    /**
     * The gap kept between the collapsed media, the overlay and the scaled slug, CTA and overflow
     * button in onLayout's scale and translation math.
     */
    private val overlayPadding = resources.getDimensionPixelSize(R.dimen.spacing_normal)

    /**
     * Called from handlePageOffset with the same flag after the MraidBridge has been notified.
     */
    var onPageOffsetChanged: (offsetActive: Boolean) -> Unit = { }

    /**
     * Called at the end of onImpression, after any video resume.
     */
    var onSessionBegun: () -> Unit = { }

    /**
     * Called at the end of onViewed, after the pause and the viewed metric.
     */
    var onSessionEnded: () -> Unit = { }

    /**
     * Read once at construction. It decides whether the overflow button is shown and whether
     * onLayout shifts the call to action left of it.
     */
    private val useLargeLayout = AdHelper.isAdReportButtonEnabled

    /**
     * The wrapper is captured when the holder is created, so call this after createNativeAdView to
     * float the NativeAdView; otherwise this view itself floats. The collapse distance is read at
     * each call, so it reflects the latest onMeasure.
     */
    fun floatingViewHolder() = object : FloatingViewHolder<ConstructedNativeAdView> {
        private val floatingView: ViewGroup = nativeAdView ?: this@ConstructedNativeAdView

        override fun getView(): ViewGroup {
            return floatingView
        }

        override fun getCollapseDistance() = collapseDistance

        override fun applyProgress(progress: Float) {
            this@ConstructedNativeAdView.applyProgress(progress)
        }

        override fun setOnFloaterDismissListener(listener: FloaterDismissListener?) {
            floaterDismissListener = listener
        }
    }

    // Lower bound for the image or video aspect ratio; 0 leaves the media's own ratio in charge.
    private var minAspectRatio = 0f
    /**
     * Media width divided by height. 0 means unknown and is replaced by a fallback in
     * getImageOrVideoAspectRatio.
     */
    private var mediaAspectRatio = 1.91f
    /**
     * Set when the unified native ad carries video. It selects the 1.77 fallback ratio instead of
     * 1.91.
     */
    private var hasVideo = false
    /**
     * Set by createNativeAdView. It stays null when the card is used without the wrapper.
     */
    private var nativeAdView: NativeAdView? = null
    /**
     * Kept current by the video lifecycle callbacks. It decides what the play button does and
     * whether onViewed schedules a resume.
     */
    private var videoPlaying = false
    private var floaterDismissListener: FloaterDismissListener? = null
    /**
     * Computed in onMeasure as the final height minus half the media wrapper height. It is also
     * the y position that the collapsed media and header move to.
     */
    private var collapseDistance = 0
    /**
     * The last progress applied, so that repeated identical values skip all the view updates.
     */
    private var currentProgress = 0f
    /**
     * The targets from here to mediaCenterOffset are computed in onLayout from final positions.
     * applyProgress either scales them by progress or switches them in past 0.5.
     */
    private var mediaTranslationY = 0f
    private var callToActionTranslationY = 0f
    private var handleTranslationY = 0f
    private var ctaScale = 1f
    private var handleScale = 1f
    private var titleTranslationX = 0f
    private var titleTranslationY = 0f
    private var titleScale = 1f
    private var mediaCenterOffset = 0f
    /**
     * Set only through create(). When false, onViewed and onImpression leave video playback alone.
     */
    private var shouldHandleVideoPlayAndPause = true

    /**
     * Binding resets every optional piece to hidden first, then re-shows only what this item
     * provides. This lets one view be rebound to different ads.
     */
    fun bindAd(item: FeedItem, section: Section?) {
        this.adItem = item
        contentItem = adItem.refersTo ?: return

        // Both Google native formats take the same branch below. Only the unified one has
        // MediaView content, and only the custom template has per-asset click routing.
        val isDfpAd = adItem.dfpUnifiedNativeAd != null || contentItem.isDfpCustomTemplateAd
        // The advertiser text comes from the author name for the Google ads, from the sponsor for
        // other native ads, and otherwise from a section link built from the item.
        val advertiser = when {
            isDfpAd -> contentItem.authorDisplayName
            adItem.isNativeAd() -> contentItem.sponsor
            else -> {
                SectionCoverUtil.buildSectionLinkText(context, null, contentItem, context.getThemeDataValue(R.attr.text_secondary), true, false, true)
            }
        }

        // Non-video custom template ads with a height cap never get taller than they are wide.
        if (contentItem.isDfpCustomTemplateAd && maxHeight != null && adItem.flintAd?.isDfpVideoAd == false) {
            minAspectRatio = 1f
        }

        titleView.setTextOrHide(contentItem.strippedTitle)

        // The subtitle is used only when no stripped excerpt exists.
        excerptView.setTextOrHide(contentItem.strippedExcerptText ?: contentItem.subtitle)

        callToActionView.setTextOrHide(contentItem.callToActionText)

        // Custom template ads get the sponsored slug; all other ads get the promoted label.
        promotedTextView.text = context.getString(if (contentItem.isDfpCustomTemplateAd) {
            R.string.sponsored_slug
        } else {
            R.string.promoted_feed_item_logo_text
        })

        // Views are reused across binds, so this block clears the previous ad's image, logos,
        // AdChoices and video controls before the branches below decide what to show.
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.clear()
        imageView.visibility = View.GONE
        dfpWrapper.visibility = View.GONE
        publisherLogoContainer.visibility = View.GONE
        advertiserView.visibility = View.GONE
        adChoicesContainer.removeAllViews()
        adChoicesContainer.visibility = View.GONE
        mediaMuteButton.visibility = View.GONE
        mediaPlayButton.visibility = View.GONE
        backgroundView.visibility = View.GONE
        overflowButton.visibility = if (useLargeLayout) View.VISIBLE else View.GONE
        val imageUrl = contentItem.availableImage

        // Attached on every bind even when the button is GONE. The dialog gets this view as its
        // content view.
        overflowButton.setOnClickListener {
            AdHelper.showReportAdDialog(findActivity(), section, item, contentView = this)
        }

        advertiserView.setTextOrHide(advertiser)
        if (isDfpAd) {
            adItem.dfpUnifiedNativeAd?.let { ad ->
                val mediaContent = ad.mediaContent
                // For video, the ad's own ratio wins unless it is 0. Then the image's ratio is
                // used, or 0 when there is no image, which getImageOrVideoAspectRatio turns into
                // 1.77.
                if (mediaContent != null && mediaContent.hasVideoContent()) {
                    hasVideo = true
                    bindVideoController(mediaContent.videoController)
                    dfpWrapper.visibility = View.VISIBLE
                    mediaAspectRatio = if (mediaContent.aspectRatio != 0f) mediaContent.aspectRatio else imageUrl?.aspectRatio() ?: 0f
                } else {
                    // Non-video unified ads still show dfpWrapper, so the MediaView renders them.
                    // Without an image URL, mediaAspectRatio keeps whatever value it already held.
                    dfpWrapper.visibility = View.VISIBLE
                    imageUrl?.aspectRatio()?.let { mediaAspectRatio = it }
                }

                ad.icon?.uri?.let {
                    publisherLogoContainer.visibility = View.VISIBLE
                    ImageManager.with(context).load(it.toString()).into(publisherLogoView)
                }
            }
            // Every tappable asset of a custom template ad goes through performCustomClick with
            // the asset name that the ad SDK expects. The background reports a tap as the
            // headline.
            adItem.dfpNativeCustomTemplateAd?.let { ad ->
                if (imageUrl != null) {
                    imageView.visibility = View.VISIBLE
                    ImageManager.with(context).placeholderRes(R.drawable.image_placeholder).load(imageUrl).into(imageView)
                    mediaAspectRatio = imageUrl.aspectRatio()
                    imageView.setOnClickListener { performCustomClick(ad, "image") }
                }
                val logoUrl = contentItem.authorImage
                if (logoUrl != null) {
                    ImageManager.with(context).load(logoUrl).into(publisherLogoView)
                    publisherLogoContainer.visibility = View.VISIBLE
                    publisherLogoView.setOnClickListener { performCustomClick(ad, "logo") }
                }
                titleView.setOnClickListener { performCustomClick(ad, "headline") }
                callToActionView.setOnClickListener { performCustomClick(ad, "call_to_action") }
                excerptView.setOnClickListener { performCustomClick(ad, "body") }
                advertiserView.setOnClickListener { performCustomClick(ad, "advertiser") }
                backgroundView.setOnClickListener { performCustomClick(ad, "headline") }
            }
            // This follows the same setting that createNativeAdView uses to pick the headline
            // view, so the background is visible only when it is registered as the tap target.
            backgroundView.visibility = if (AppSettings.current().disableWhitespaceTapsInDFPNativeAds) View.GONE else View.VISIBLE
        } else {
            // Neither Google format applies, so the plain image, the AdChoices icon and the logo
            // come straight from the item's URLs.
            if (imageUrl != null) {
                imageView.visibility = View.VISIBLE
                ImageManager.with(context).placeholderRes(R.drawable.image_placeholder).load(imageUrl).into(imageView)
                mediaAspectRatio = imageUrl.aspectRatio()
            }
            // The lambda parameter is the AdChoices image URL, and this.adChoicesIcon is the
            // reusable icon view that the URL loads into.
            contentItem.adChoicesImage?.let { adChoicesIcon ->
                adChoicesContainer.visibility = View.VISIBLE
                adChoicesContainer.addView(this.adChoicesIcon)
                ImageManager.with(context).load(adChoicesIcon).into(this.adChoicesIcon)
            }
            contentItem.logoUrl?.let {
                ImageManager.with(context).load(it).into(publisherLogoView)
                publisherLogoContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The mute and play buttons appear only when the controller allows custom controls. The
     * lifecycle callbacks are installed either way, so videoPlaying and the play icon stay in
     * sync.
     */
    private fun bindVideoController(videoController: VideoController) {
        if (videoController.isCustomControlsEnabled) {
            with(mediaMuteButton) {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The icon is chosen from the state before toggling. If the video is muted,
                    // the volume-on icon shows and the next line unmutes it.
                    setImageDrawable(if (videoController.isMuted) context.getDrawableOrThrow(R.drawable.ic_volume_on) else context.getDrawableOrThrow(R.drawable.ic_volume_off))
                    videoController.mute(!videoController.isMuted)
                }
            }
            with(mediaPlayButton) {
                visibility = View.VISIBLE
                setOnClickListener {
                    // Play or pause is decided by videoPlaying as the callbacks last reported it,
                    // not by querying the controller.
                    if (videoPlaying) {
                        videoController.pause()
                    } else {
                        videoController.play()
                    }
                }
            }
        }
        videoController.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            // A finished video dismisses the floater at the ad's position, the same way a tap on
            // the click overlay does.
            override fun onVideoEnd() {
                videoPlaying = false
                mediaPlayButton.setImageDrawable(context.getDrawableOrThrow(R.drawable.ic_video_play))
                adItem.flintAd?.position?.let {
                    floaterDismissListener?.onFloaterDismissed(it)
                }
                super.onVideoEnd()
            }
            override fun onVideoPause() {
                videoPlaying = false
                mediaPlayButton.setImageDrawable(context.getDrawableOrThrow(R.drawable.ic_video_play))
                super.onVideoPause()
            }
            override fun onVideoPlay() {
                videoPlaying = true
                mediaPlayButton.setImageDrawable(context.getDrawableOrThrow(R.drawable.ic_video_pause))
                super.onVideoPlay()
            }
            override fun onVideoStart() {
                videoPlaying = true
                super.onVideoStart()
            }
        }
    }

    /**
     * GONE views are left untouched, so a fade never brings back content that bindAd hid. An alpha
     * of 0 turns the view INVISIBLE, so it keeps its layout slot and the framework stops sending
     * it taps.
     */
    private fun setViewAlpha(view: View, alpha: Float) {
        if (view.visibility != View.GONE) {
            view.alpha = alpha
            view.visibility = if (alpha == 0f) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Three steps run in order: AdManager handles the click with the item's source URL, the click
     * and its tracking URLs are logged, and then the SDK is told which asset was tapped.
     */
    private fun performCustomClick(nativeCustomTemplateAd: NativeCustomFormatAd, assetName: String) {
        AdManager.handleAdClick(findActivity(), null, adItem.flintAd, contentItem.sourceURL)
        AdManager.logAdClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, FlipboardManager.instance.isBoxer)
        nativeCustomTemplateAd.performClick(assetName)
    }

    /**
     * Progress 0 is the full card and 1 is the collapsed strip. contentAlpha is the complement of
     * the 0 to 0.1 fraction during the first tenth, 0 in the middle, and the 0.9 to 1 fraction
     * during the last tenth. For example, progress 0.05 gives an alpha of 0.5.
     */
    private fun applyProgress(progress: Float) {
        if (currentProgress == progress) {
            return
        }

        currentProgress = progress
        // The media wrapper shrinks linearly to half size. Its pivot was set to 0,0 in onMeasure,
        // so it shrinks toward its top-left corner while sliding down by mediaTranslationY times
        // progress.
        val overflowIconScale = progress.lerp(1f, 0.5f)
        val contentAlpha = when {
            progress in 0f..0.1f -> 1f - progress.coerceAtMost(0.1f).inverseLerp(0f, 0.1f)
            progress in 0.9f..1f -> progress.coerceAtLeast(0.9f).inverseLerp(0.9f, 1f)
            else -> 0f
        }

        dfpWrapper.run {
            this.scaleX = overflowIconScale
            this.scaleY = overflowIconScale
            translationY = mediaTranslationY * progress
        }

        // Each detail view fades out during the first tenth of progress. The coerce keeps it at
        // alpha 0 for the rest of the range.
        setViewAlpha(titleView, 1f - progress.coerceAtMost(0.1f).inverseLerp(0f, 0.1f))
        setViewAlpha(excerptView, 1f - progress.coerceAtMost(0.1f).inverseLerp(0f, 0.1f))
        setViewAlpha(publisherLogoContainer, 1f - progress.coerceAtMost(0.1f).inverseLerp(0f, 0.1f))
        setViewAlpha(advertiserView, 1f - progress.coerceAtMost(0.1f).inverseLerp(0f, 0.1f))

        // The slug jumps to its header position once progress passes 0.5. contentAlpha is 0 there,
        // so the jump happens while it is invisible.
        promotedTextView.run {
            this.translationX = if (progress <= 0.5f) 0f else titleTranslationX
            this.translationY = if (progress <= 0.5f) 0f else titleTranslationY
            this.scaleX = if (progress <= 0.5f) 1f else titleScale
            this.scaleY = if (progress > 0.5f) titleScale else 1f
            this.alpha = contentAlpha
        }

        // Only the translation waits for 0.5. ctaScale is applied at every progress, including 0.
        if (callToActionView.visibility != View.GONE) {
            callToActionView.run {
                this.translationY = if (progress <= 0.5f) 0f else callToActionTranslationY
                this.scaleX = ctaScale
                this.scaleY = ctaScale
                this.alpha = contentAlpha
            }
        }

        overflowButton.run {
            this.translationY = if (progress > 0.5f) handleTranslationY else 0f
            this.scaleX = handleScale
            this.scaleY = handleScale
            this.alpha = contentAlpha
        }

        // The play and mute buttons follow the media center rather than its top, so they stay over
        // the shrunken media.
        if (mediaPlayButton.visibility != View.GONE) {
            mediaPlayButton.translationY = mediaCenterOffset * progress
        }

        if (mediaMuteButton.visibility != View.GONE) {
            mediaMuteButton.translationY = mediaCenterOffset * progress
        }

        // The overlay fades in over the last tenth. setViewAlpha keeps it INVISIBLE, and so
        // untappable, until progress passes 0.9.
        setViewAlpha(clickOverlay, progress.coerceAtLeast(0.9f).inverseLerp(0.9f, 1f))
    }

    /**
     * For example, an unknown ratio on a video gives 1.77. A custom template with minAspectRatio 1
     * and an image ratio of 0.8 gives 1, so the image is never taller than it is wide.
     */
    private fun getImageOrVideoAspectRatio(): Float {
        return Math.max(minAspectRatio, if (mediaAspectRatio == 0f) {
            if (hasVideo) 1.77f else 1.91f
        } else {
            mediaAspectRatio
        })
    }

    /**
     * Measuring and layout both call this, so they always size and place the same view, chosen by
     * dfpWrapper's visibility as bindAd left it.
     */
    private fun getImageOrVideoView(): View {
        return if (dfpWrapper.visibility == View.VISIBLE) dfpWrapper else imageView
    }

    /**
     * The MraidBridge is notified before the page-offset callback, and the incoming flag is
     * returned unchanged.
     */
    override fun handlePageOffset(active: Boolean): Boolean {
        pageOffsetHelper.onActiveChanged(active)
        onPageOffsetChanged.invoke(active)

        return active
    }

    /**
     * If the video is playing when the item is viewed, it is paused and marked for resume on the
     * next impression. The viewed metric is logged with the impression time whatever the video
     * state.
     */
    override fun onViewed(impressionTimeMs: Long) {
        if (shouldHandleVideoPlayAndPause) {
            adItem.dfpMediaContent?.videoController?.pause()
            if (videoPlaying) {
                shouldResumeVideo = true
            }
        }
        contentItem.adMetricValues?.viewed?.let {
            AdManager.logAdMetricWithValues(it, impressionTimeMs, null, null, false)
        }
        onSessionEnded()
    }

    /**
     * The resume flag is cleared even when handling is disabled, so a later impression never
     * resumes an old pause.
     */
    override fun onImpression() {
        if (shouldResumeVideo && shouldHandleVideoPlayAndPause) {
            adItem.dfpMediaContent?.videoController?.play()
        }
        shouldResumeVideo = false
        onSessionBegun()
    }

    /**
     * Starts true, so the first onImpression calls play when video handling is enabled.
     */
    var shouldResumeVideo = true

    /**
     * The card's background is removed and the wrapper takes the padding and theme background
     * instead. Because the media view and icon are registered only if visible, this must run after
     * bindAd. This view must not already have a parent when the wrapper adds it.
     */
    fun createNativeAdView(): NativeAdView {
        setBackgroundResource(0)
        return NativeAdView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            context.resources.getDimensionPixelSize(R.dimen.spacing_normal).let {
                setPadding(it, it, it, it)
            }

            setBackgroundColor(context.getThemeDataValue(R.attr.background_primary))

            addView(this@ConstructedNativeAdView)

            // Matches bindAd: the full-card background is the headline target only when whitespace
            // taps are allowed; otherwise the title is.
            if (!AppSettings.current().disableWhitespaceTapsInDFPNativeAds) {
                headlineView = backgroundView
            } else {
                headlineView = titleView
            }
            callToActionView = this@ConstructedNativeAdView.callToActionView
            bodyView = excerptView
            if (dfpWrapper.visibility == View.VISIBLE) {
                mediaView = dfpMediaView
            }
            advertiserView = this@ConstructedNativeAdView.advertiserView

            if (publisherLogoContainer.visibility == View.VISIBLE) {
                iconView = publisherLogoView
            }

            nativeAdView = this
        }
    }

    /**
     * Top-down flow: background, optional slug row, media, play and mute under the media, title,
     * then excerpt. The bottom row is anchored to the bottom edge. The collapse targets are
     * computed last from the final positions.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val utils = MarginLayout
        val paddingLeft = paddingLeft
        var top = paddingTop
        val width = r - l
        val right = width - paddingRight
        val height = b - t
        val bottom = height - paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the start edge is the right content edge, and layoutStartOrEnd and
        // layoutEndOrStart mirror their placement from it.
        val layoutLeftEdge = if (isRtl) right else paddingLeft

        utils.layoutTop(backgroundView, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)

        val params: ViewGroup.MarginLayoutParams = getImageOrVideoView().layoutParams as ViewGroup.MarginLayoutParams

        // The AdChoices container starts after the slug's measured width, and the media moves down
        // by the slug's height.
        if (sponsoredSlugOnTop) {
            val promotedHeight = utils.layoutTop(promotedTextView, top, paddingLeft, right, Gravity.START)
            utils.layoutTop(adChoicesContainer, top, paddingLeft + promotedTextView.measuredWidth, right, Gravity.END)
            top += promotedHeight
        } else {
            // Without a top slug, AdChoices sits at the media's top margin, over the media's
            // top-end corner.
            utils.layoutTop(adChoicesContainer, top + params.topMargin, paddingLeft, right, Gravity.END)
        }
        top += utils.layoutTop(getImageOrVideoView(), top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
        // The mute button starts at the play button's right edge, so the pair sits side by side
        // under the media.
        utils.layoutBelow(mediaPlayButton, getImageOrVideoView().bottom, getImageOrVideoView().left, getImageOrVideoView().right, Gravity.START)
        utils.layoutBelow(mediaMuteButton, getImageOrVideoView().bottom, mediaPlayButton.right, getImageOrVideoView().right, Gravity.START)
        top += utils.layoutTop(titleView, top, paddingLeft, right, Gravity.START)
        utils.layoutTop(excerptView, top, paddingLeft, right, Gravity.START)

        if (sponsoredSlugOnTop) {
            // The row height is that of its tallest member, so the row's top is the bottom edge
            // minus that height and every member is centered in it.
            top = bottom - maxOf(
                    utils.getMarginHeight(publisherLogoContainer),
                    utils.getMarginHeight(advertiserView),
                    utils.getMarginHeight(callToActionView),
                    utils.getMarginHeight(overflowButton)
            )

            val publisherRight = layoutLeftEdge + utils.layoutStartOrEnd(publisherLogoContainer, layoutLeftEdge, top, bottom, Gravity.CENTER_VERTICAL, isRtl)

            utils.layoutStartOrEnd(advertiserView, publisherRight, top, bottom, Gravity.CENTER_VERTICAL, isRtl)

            var edge = if (isRtl) paddingLeft else right
            utils.layoutEndOrStart(overflowButton, edge, top, bottom, Gravity.CENTER_VERTICAL, isRtl)
            // The call to action moves aside by the overflow button's width only in the large
            // layout, where that button is shown.
            if (useLargeLayout) {
                if (isRtl) {
                    edge += overflowButton.width
                } else {
                    edge -= overflowButton.width
                }
            }
            utils.layoutEndOrStart(callToActionView, edge, top, bottom, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            top = bottom - maxOf(
                    utils.getMarginHeight(publisherLogoContainer),
                    utils.getMarginHeight(advertiserView) + utils.getMarginHeight(promotedTextView),
                    utils.getMarginHeight(callToActionView),
                    utils.getMarginHeight(overflowButton)
            )

            val publisherRight = layoutLeftEdge + utils.layoutStartOrEnd(publisherLogoContainer, layoutLeftEdge, top, bottom, Gravity.CENTER_VERTICAL, isRtl)

            // Leftover row height is split evenly above and below the stacked pair. For example, a
            // 100 row with a 40 advertiser and a 30 slug gives spacing 30: the advertiser starts
            // 15 below the top and the slug ends 15 above the bottom.
            val textSpacing = bottom - top - utils.getMarginHeight(advertiserView) - utils.getMarginHeight(promotedTextView)
            utils.layoutStartOrEnd(advertiserView, publisherRight, top + textSpacing / 2, bottom, Gravity.TOP, isRtl)
            utils.layoutStartOrEnd(promotedTextView, publisherRight, top, bottom - textSpacing / 2, Gravity.BOTTOM, isRtl)

            var edge = if (isRtl) paddingLeft else right
            utils.layoutEndOrStart(overflowButton, edge, top, bottom, Gravity.CENTER_VERTICAL, isRtl)
            if (useLargeLayout) {
                if (isRtl) {
                    edge += overflowButton.width
                } else {
                    edge -= overflowButton.width
                }
            }
            utils.layoutEndOrStart(callToActionView, edge, top, bottom, Gravity.CENTER_VERTICAL, isRtl)
        }

        val collapse = collapseDistance
        val headerHeight = max(promotedTextView.height, clickOverlay.height)
        // The overlay is centered in a header that starts at the collapse line. For example,
        // collapse 800, slug 60 and overlay 40 give a header height of 60 and an overlay top of
        // 810.
        val headerCenter = collapse + (headerHeight - clickOverlay.height) / 2

        utils.layoutTop(clickOverlay, headerCenter, paddingLeft, right, Gravity.RIGHT)

        // Moving the wrapper by this amount at progress 1 puts its top on the collapse line.
        mediaTranslationY = (collapse - dfpWrapper.top).toFloat()
        callToActionTranslationY = (height - callToActionView.bottom).toFloat()

        // The call to action shrinks only if it cannot fit beside the half-width media. For
        // example, width 1080, wrapper 600 and padding 16 leave 764, so a 900-wide CTA scales to
        // about 0.85.
        ctaScale = (width - (dfpWrapper.width * 0.5f) - overlayPadding).let { availableWidth ->
            if (availableWidth < callToActionView.width) {
                availableWidth / callToActionView.width
            } else {
                1f
            }
        }

        handleTranslationY = (height - overflowButton.bottom).toFloat()

        handleScale = (width - (dfpWrapper.width * 0.5f) - overlayPadding).let { availableWidth ->
            if (availableWidth < overflowButton.width) {
                availableWidth / overflowButton.width
            } else {
                1f
            }
        }

        // At full collapse the slug's right edge ends one padding left of the overlay, and it is
        // centered vertically in the header.
        titleTranslationX = (clickOverlay.left - overlayPadding - promotedTextView.right).toFloat()
        titleTranslationY = (collapse + (headerHeight - promotedTextView.height) / 2 - promotedTextView.top).toFloat()

        // The slug must fit between the half-width media and the overlay with a padding on each
        // side. Otherwise it scales down by the ratio of that space to its width.
        titleScale = (clickOverlay.left - overlayPadding - (dfpWrapper.width * 0.5f) - overlayPadding).let { availableWidth ->
            if (availableWidth < promotedTextView.width) {
                availableWidth / promotedTextView.width
            } else {
                1f
            }
        }

        // The translation that puts the play and mute buttons on the media's vertical center at
        // progress 1.
        mediaCenterOffset = (mediaTranslationY - (dfpWrapper.height * 0.5f))
    }

    /**
     * Rows of fixed height are measured first and their heights are summed into resolvedHeight.
     * The media takes what its aspect ratio asks, capped by the remaining height. The excerpt gets
     * only the whole lines still left.
     */
    override fun onMeasure(widthMeasureSpec: Int, requestedHeightSpec: Int) {
        val utils = MarginLayout
        // When set, maxHeight replaces the parent's spec entirely, even an EXACTLY one, with an
        // AT_MOST cap.
        val heightMeasureSpec = maxHeight?.let { View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.AT_MOST) } ?: requestedHeightSpec
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom

        measureChildWithSpecs(adChoicesContainer, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(mediaMuteButton, widthMeasureSpec, widthMeasureSpec, heightMeasureSpec, 0)
        measureChildWithMargins(mediaPlayButton, widthMeasureSpec, widthMeasureSpec, heightMeasureSpec, 0)
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0)

        var resolvedHeight = 0

        // resolvedHeight is passed as the height already used, so each later child is measured
        // against the space left.
        resolvedHeight += utils.getMarginHeight(titleView)
        measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, heightMeasureSpec, resolvedHeight)
        measureChildWithMargins(callToActionView, widthMeasureSpec, 0, heightMeasureSpec, resolvedHeight)
        measureChildWithMargins(overflowButton, widthMeasureSpec, 0, heightMeasureSpec, resolvedHeight)

        val firstRowHeight: Int

        if (sponsoredSlugOnTop) {
            measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, resolvedHeight)

            resolvedHeight += utils.getMarginHeight(promotedTextView)
            // The advertiser shares the row with the logo, CTA and overflow button, so their
            // widths are passed as used width.
            val usedWidth = utils.getMarginWidth(publisherLogoContainer) + utils.getMarginWidth(callToActionView) + utils.getMarginWidth(overflowButton)

            measureChildWithMargins(advertiserView, widthMeasureSpec, usedWidth, heightMeasureSpec, resolvedHeight)

            firstRowHeight = maxOf(
                    utils.getMarginHeight(publisherLogoContainer),
                    utils.getMarginHeight(advertiserView),
                    utils.getMarginHeight(callToActionView),
                    utils.getMarginHeight(overflowButton)
            )
        } else {
            // Here the advertiser and slug are stacked in one column, both limited to the width
            // beside the logo, CTA and overflow button.
            val usedWidth = utils.getMarginWidth(publisherLogoContainer) + utils.getMarginWidth(callToActionView) + utils.getMarginWidth(overflowButton)

            measureChildWithMargins(advertiserView, widthMeasureSpec, usedWidth, heightMeasureSpec, resolvedHeight)
            measureChildWithMargins(promotedTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, resolvedHeight)

            firstRowHeight = maxOf(
                    utils.getMarginHeight(publisherLogoContainer),
                    utils.getMarginHeight(advertiserView) + utils.getMarginHeight(promotedTextView),
                    utils.getMarginHeight(callToActionView),
                    utils.getMarginHeight(overflowButton)
            )
        }

        resolvedHeight += firstRowHeight

        // For example, a 1000 content width at 1.91 gives 524. With a bounded height of 900 and
        // 320 already used including the margins, min(580, 524) keeps 524.
        var imageHeight = (contentWidth / getImageOrVideoAspectRatio()).roundToInt()

        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            val params: ViewGroup.MarginLayoutParams = getImageOrVideoView().layoutParams as ViewGroup.MarginLayoutParams
            val fixedHeight = resolvedHeight + params.topMargin + params.bottomMargin
            imageHeight = min(contentHeight - fixedHeight, imageHeight)
        }

        getImageOrVideoView().measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY))
        resolvedHeight += utils.getMarginHeight(getImageOrVideoView())

        // An unbounded height shows the whole excerpt. A bounded one gets whole lines only: for
        // example, 40 pixels left at a 20 pixel line height gives 2 lines, and under one line
        // hides the excerpt.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            measureChildWithSpecs(excerptView, widthMeasureSpec, heightMeasureSpec)
            resolvedHeight += utils.getMarginHeight(excerptView)
        } else {
            val params = excerptView.layoutParams as ViewGroup.MarginLayoutParams
            val numLines = (contentHeight - resolvedHeight - params.topMargin - params.bottomMargin) / excerptView.lineHeight
            if (numLines < 1) {
                excerptView.visibility = View.GONE
            } else {
                excerptView.maxLines = numLines
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, resolvedHeight)
                resolvedHeight += utils.getMarginHeight(excerptView)
            }
        }

        measureChildWithSpecs(clickOverlay, widthMeasureSpec, heightMeasureSpec)

        val finalHeight = resolveSize(resolvedHeight + paddingTop + paddingBottom, heightMeasureSpec)

        // For example, a final height of 1000 with a 400-tall wrapper gives 800, which is half the
        // wrapper above the bottom edge.
        collapseDistance = finalHeight - (dfpWrapper.measuredHeight * 0.5f).toInt()

        // The pivots fix where each element scales toward in applyProgress. The media goes toward
        // its top-left, the CTA and overflow button toward their bottom-right, and the slug toward
        // its right middle.
        dfpWrapper.run {
            pivotX = 0f
            pivotY = 0f
        }

        callToActionView.run {
            pivotX = this.width.toFloat()
            pivotY = this.height.toFloat()
        }

        overflowButton.run {
            pivotX = this.width.toFloat()
            pivotY = this.height.toFloat()
        }

        promotedTextView.run {
            pivotX = this.width.toFloat()
            pivotY = this.height / 2f
        }

        // The background is measured to exactly the final height, so its tap surface spans the
        // whole card.
        measureChildWithSpecs(backgroundView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY))

        setMeasuredDimension(width, finalHeight)
    }

    companion object {

        /**
         * The factory gives full width and wrapped height. It also sets the one option the
         * constructor does not take, video play and pause handling.
         */
        fun create(
                context: Context,
                layoutResId: Int = R.layout.feed_item_ad,
                sponsoredSlugOnTop: Boolean = false,
                shouldHandleVideoPlayAndPause: Boolean = false,
                maxHeight: Int? = null,
                backgroundColor: Int? = null
        ): ConstructedNativeAdView {
            // 0 (no resource) stands for the default layout
            return ConstructedNativeAdView(context, if (layoutResId == 0) R.layout.feed_item_ad else layoutResId, sponsoredSlugOnTop, maxHeight).apply {
                // An explicit color replaces the theme background that init applied.
                backgroundColor?.let { setBackgroundColor(it) }
                layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                this.shouldHandleVideoPlayAndPause = shouldHandleVideoPlayAndPause
            }
        }
    }
}
