package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import app.android.util.dpToPx
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.BriefingAdManager
import flipboard.service.FlipboardManager
import flipboard.util.ActivityIntents
import resources.R
import listeners.ActiveStateListener
import app.ads2.ShareUtils as UserAgentUtil
import app.ads2.MraidBridge as VisibilityHandler
import app.ads2.findActivity
import app.ads.WebAdSession

/**
 * Shows a web ad in an MraidView, shrinks it to fit the space it is given, and turns the ad's
 * browser, phone, SMS and video requests into click reports and app navigation. It logs impression
 * and viewed metrics when the visibility callbacks fire. setAd must run before onViewed or
 * onImpression, because those read contentItem, and adManager must be assigned before
 * onImpression.
 */
class FeedAdView(context: Context, private val maxHeight: Int?) : MarginLayout(context), ActiveStateListener, VisibilityHandler.VisibilityListener {
    private val mraidView: MraidView by bindView(R.id.feed_ad_mraid_view)
    /**
     * Receives this view as its listener; onActive forwards the active state to it.
     */
    private val visibilityHandler: VisibilityHandler = VisibilityHandler(this)

    /**
     * Scaled size of the ad content, set in onMeasure and read by onLayout to centre the ad.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0

    private lateinit var contentItem: FeedItem

    /**
     * Makes setAd bind only once: after the first non-null item, any later call is ignored, even
     * one with a different item.
     */
    private var adBound = false

    var onMraidViewLoaded: (() -> Unit)? = null
    lateinit var adManager: BriefingAdManager
    /**
     * Exists only for pre-embedded ads once loading has finished. onImpression starts it, and
     * onViewed finishes it and clears it.
     */
    private var webViewHolder: WebAdSession? = null
    /**
     * True only when the item's size is 1x1. In that case the ad fills the incoming spec exactly,
     * with no scaling and no padding.
     */
    private var fixedSize = false

    init {
        inflate(context, R.layout.feed_ad_view, this)
        layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val paddingVertical = resources.getDimensionPixelSize(R.dimen.divider_height_big)
        val paddingHorizontal = resources.getDimensionPixelSize(R.dimen.tile_padding_horizontal)
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val t = paddingTop
        val r = right - left - paddingRight
        val b = bottom - top - paddingBottom
        // Centres the scaled content inside the padded area. For example, an inner width of 300
        // and a measuredWidth of 200 give x = l + 50.
        val x = l + ((r - l) - measuredWidth) / 2
        val y = t + ((b - t) - measuredHeight) / 2

        MarginLayout.layoutChild(mraidView, y, x, r, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // maxHeight becomes an AT_MOST limit, except for fixed-size ads, which keep the parent's
        // spec.
        val measureHeightSpec = if (maxHeight != null && !fixedSize) {
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }

        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(measureHeightSpec)

        var desiredHeight = height

        if (fixedSize) {
            measuredWidth = width
            measuredHeight = height
            mraidView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
        } else {
            val constrainedWidth = width - paddingLeft - paddingRight
            val constrainedHeight = height - paddingTop - paddingBottom
            val desiredWidth = mraidView.layoutParams.width
            val desiredContentHeight = mraidView.layoutParams.height
            // Scale the ad down (never up) so it fits the available space
            val scaleX = constrainedWidth.toFloat() / desiredWidth.toFloat()
            var scaleY: Float
            // Uses the width ratio when the height is unconstrained, or when a landscape ad scaled
            // by that ratio still fits the height. Otherwise the height ratio decides.
            if (View.MeasureSpec.getMode(measureHeightSpec) == View.MeasureSpec.UNSPECIFIED
                || ((desiredWidth > desiredContentHeight) && constrainedHeight.toFloat() > desiredContentHeight.toFloat() * scaleX)
            ) {
                scaleY = scaleX
            } else {
                scaleY = constrainedHeight.toFloat() / desiredContentHeight.toFloat()
            }

            // Capping at 1 means a small ad keeps its natural size. For a 600x300 ad in a 300x500
            // area, the factor is 0.5, giving 300x150.
            scaleY = minOf(scaleY, 1F)
            // Using one factor on both axes keeps the ad's aspect ratio.
            mraidView.scaleX = scaleY
            mraidView.scaleY = scaleY

            measuredWidth = (desiredWidth.toFloat() * scaleY).toInt()
            measuredHeight = (desiredContentHeight.toFloat() * scaleY).toInt()

            // Scaling happens around the view's centre by default. Shifting by half of the
            // shrinkage (-150 for 600 to 300) moves the visible top-left corner to the layout
            // origin.
            mraidView.setTranslationX((measuredWidth - desiredWidth).toFloat() / 2F)
            mraidView.setTranslationY((measuredHeight - desiredContentHeight).toFloat() / 2F)

            // The child is measured at its full unscaled size, and the shrinking is applied only
            // through the scale properties.
            mraidView.measure(
                View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(desiredContentHeight, View.MeasureSpec.EXACTLY)
            )
            // The height is the padding plus the scaled content. The width always takes the full
            // spec size.
            desiredHeight = paddingTop + measuredHeight + paddingBottom
        }
        setMeasuredDimension(width, desiredHeight)
    }

    fun setAd(item: FeedItem?) {
        if (adBound) return
        if (item == null) return

        contentItem = item

        val size = item.size
        if (size != null) {
            // The width and height in the item's size are treated as dp and converted to pixels
            // using the activity.
            fixedSize = size.width == 1 && size.height == 1
            val params = mraidView.layoutParams
            val width = dpToPx(size.width, findActivity(this))
            val height = dpToPx(size.height, findActivity(this))
            params.width = width
            params.height = height
        }

        if (fixedSize) {
            // Fixed-size ads fill the whole view, so the padding set in init is removed.
            setPadding(0, 0, 0, 0)
        }
        mraidView.setUserAgentFormatter(UserAgentUtil::buildUserAgent)

        // Only TEL and SMS are declared as supported features.
        mraidView.supportedFeatures = listOf(MraidView.Feature.TEL, MraidView.Feature.SMS)

        // Each native handler reports the click first and then acts on the URL.
        mraidView.mraidNativeFeatureOpenBrowser = { url: String ->
            reportClick()
            AdManager.handleAdClick(findActivity(this@FeedAdView), null, contentItem.flintAd, url)
        }

        mraidView.mraidNativeFeatureCallTel = { url: String ->
            reportClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            findActivity(this@FeedAdView).startActivity(intent)
        }

        mraidView.mraidNativeFeatureSendSms = { url: String ->
            reportClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            findActivity(this@FeedAdView).startActivity(intent)
        }

        // Builds a video FeedItem from the URL alone, using the URL as both id and source, and
        // stamps it with the current time.
        mraidView.mraidNativeFeaturePlayVideo = { url: String ->
            reportClick()
            val feedItem = FeedItem().also {
                it.id = url
                it.sourceURL = url
                it.type = "video"
                it.dateCreated = System.currentTimeMillis()
            }
            ActivityIntents.openItem(findActivity(this@FeedAdView), feedItem, "layout")
        }

        // Closes the expanded ad when back is pressed
        val backPressListener = FlipboardActivity.OnBackPressedListener {
            // Returning true consumes the back press. The same listener instance is added on
            // expand and removed on close.
            mraidView.closeAd()
            true
        }

        // Pre-embedded ads get their WebAdSession created on the main thread; the external
        // callback runs afterwards.
        mraidView.mraidViewLoaded = {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded) {
                    FlipboardManager.instance.runOnMainOrPost({
                        webViewHolder = WebAdSession.create(mraidView.webView)
                    })
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.mraidViewExpanded = {
            AdManager.logBasicAdMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, true)

            findActivity(this).addOnBackPressedListener(backPressListener)
        }
        mraidView.mraidViewClosed = {
            AdManager.logBasicAdMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, true)

            findActivity(this).removeOnBackPressedListener(backPressListener)
        }

        // A missing script loads as empty HTML, and a missing flintAd counts as not pre-embedded.
        mraidView.loadHtml(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
        adBound = true
    }

    private fun reportClick() {
        // Sends the item's click value and tracking URLs along with its ad objects.
        AdManager.performAdClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag", true)
    }

    /**
     * Releases only the web view. adBound stays true, so setAd cannot bind this view again.
     */
    fun destroyMraid() {
        mraidView.destroyWebView()
    }

    override fun onActive(isActive: Boolean): Boolean {
        // The return value simply echoes the requested state.
        visibilityHandler.setActive(isActive)
        return isActive
    }

    override fun onViewed(viewedTime: Long) {
        // Logs the viewed metric with the dwell time only when the item has both adMetricValues
        // and viewed.
        val metricValues = contentItem.adMetricValues
        if (metricValues != null) {
            val viewImpressions = metricValues.viewed
            if (viewImpressions != null) {
                AdManager.logAdMetricWithValues(viewImpressions, viewedTime, null, null, true)
            }
        }

        // Finishing and then clearing means a later onImpression has no session to start.
        webViewHolder?.finish()
        webViewHolder = null
    }

    override fun onImpression() {
        // Starts the session before logging, so the same session object goes to logAdImpression.
        webViewHolder?.start()

        val flintAd = contentItem.flintAd
        // Items without a flintAd skip impression logging.
        if (flintAd != null) {
            adManager.logAdImpression(
                flintAd,
                flintAd.impression_tracking_urls,
                AdManager.AdEventType.IMPRESSION,
                webViewHolder,
                this)
        }
    }
}
