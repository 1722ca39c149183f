/*
 * Shows an MRAID HTML ad inside a feed item, scaled down to fit and centered, with an optional
 * report button in the bottom end corner. bind sets up MraidView callbacks for browser, tel, sms,
 * video, expand, close and load, then loads the ad script; once it has bound an item, later calls
 * do nothing. onMeasure works out a scale and the scaled content size, and onLayout uses that size
 * to center the ad, so measure must run before layout. For pre-embedded ads, the load callback
 * creates a WebAdSession, onImpression starts it and logs the impression, and onDetachedFromWindow
 * finishes it.
 */
package flipboard.gui.section.item

import app.ads.WebAdSession
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.android.util.dpToPx
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue
import app.ads2.MraidBridge
import app.ads2.findActivity
import app.ads2.ShareUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginLayout
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityIntents
import listeners.ActiveStateListener
import res.R
import kotlin.math.min

/**
 * A board item which overlays an item view on top of an MraidView for mraid ads.
 * There will be content scaling so the entire MRAID view is visible.
 */
class MraidItemView(context: Context) : MarginLayout(context), ItemView, ActiveStateListener, MraidBridge.VisibilityListener {
    private val itemSpaceOverflow by bindDimen(R.dimen.item_space_overflow)
    private val mraidView by bindView<MraidView>(R.id.mraid_view)
    /**
     * Receives the active state forwarded by onActiveChanged.
     */
    private val impressionTracker = MraidBridge(this)
    /**
     * Added as a child only when useTabletLayout is true; otherwise it stays GONE but is still
     * measured and laid out.
     */
    private val logoView = ImageView(context)

    // The report button is only added when the ad report feature is enabled.
    private val useTabletLayout = AdHelper.isAdReportButtonEnabled

    /**
     * Set by bind; getItem, and so onImpression and onDetachedFromWindow, throw
     * UninitializedPropertyAccessException if called before a successful bind.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Scaled ad size written by onMeasure and read by onLayout to center the ad.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * True for a 1x1 ad size; such ads fill the whole view with no padding or scaling.
     */
    private var isSmallAd = false
    private var bound = false

    /** Keeping web ad session here. */
    private var impressionSession: WebAdSession? = null

    /**
     * Get notified when the MraidView finished loading.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * The setter re-tints the logo at once, but the background color is only applied in bind, so
     * setting this after bind changes the tint only.
     */
    var isLightBackground = false
        set(value) {
            logoView.imageTintList = ColorStateList.valueOf(getColorCompat(context, if (value) R.color.og_white else R.color.transparent_dark))
            field = value
        }

    init {
        inflate(context, R.layout.mraid_item, this)
        // bind removes this top and bottom padding again for small ads.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
        if (useTabletLayout) {
            logoView.setImageResource(R.drawable.ad_closebutton)
            logoView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val buttonPadding = resources.getDimensionPixelSize(R.dimen.report_button_padding)
            logoView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
            addView(logoView)
        }
        logoView.visibility = if (useTabletLayout) View.VISIBLE else View.GONE
    }

    /**
     * Reports the click with a fixed "celtraTag" value; each native feature callback in bind calls
     * it before acting.
     */
    private fun trackClick(){
        AdManager.performAdClick(
            contentItem.clickValue,
            contentItem.clickTrackingUrls,
            contentItem.flintAd,
            contentItem.dfpNativeCustomTemplateAd,
            "celtraTag",
            false
        )
    }

    /**
     * Returns true to consume the back press; the listener that calls this is only registered
     * while the ad is expanded.
     */
    private fun handleBack(): Boolean {
        mraidView.closeAd()
        return true
    }


    private fun onLogoClick(section: Section?, item: FeedItem?){
        // With a null item the dialog is not shown.
        AdHelper.showReportAdDialog(findActivity(), section, item ?: return, this)
    }

    fun refreshMraid(){
        mraidView.destroyWebView()
    }

    /**
     * Called via [ActiveStateListener]; forwards the active state to the impression tracker.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        // Returns the given value unchanged.
        impressionTracker.setActive(active)
        return active
    }

    override fun getItem() = contentItem

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        // Only bind once.
        if (bound) return
        // Returns without setting bound, so a later call with an item can still bind.
        if (item == null) return
        contentItem = item

        if (isLightBackground) {
            setBackgroundColor(getThemeDataValue(context, R.attr.boardFeltColor))
        }

        // The size is in dp and becomes the ad's unscaled pixel size, for example 300x250 dp at
        // density 2 gives 600x500 px, which onMeasure then scales.
        val size = contentItem.size
        if (size != null) {
            isSmallAd = size.width == 1 && size.height == 1
            mraidView.layoutParams.apply {
                width = dpToPx(size.width, findActivity())
                height = dpToPx(size.height, findActivity())
            }
        }
        if (isSmallAd) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter { userAgent -> ShareUtils.buildUserAgent(userAgent) }
        // Accept clicks for tel: and sms: links
        mraidView.supportedFeatures = listOf(MraidView.Feature.TEL, MraidView.Feature.SMS)

        // Each callback records a click through trackClick before opening the URL, dialer, SMS app
        // or video.
        mraidView.mraidNativeFeatureOpenBrowser = { url ->
            trackClick()
            AdManager.handleAdClick(findActivity(), section, contentItem.flintAd, url)
        }
        mraidView.mraidNativeFeatureCallTel = { url ->
            trackClick()
            val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            findActivity().startActivity(dialIntent)
        }
        mraidView.mraidNativeFeatureSendSms = { url ->
            trackClick()
            val dialSmsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            findActivity().startActivity(dialSmsIntent)
        }
        mraidView.mraidNativeFeaturePlayVideo = { url ->
            trackClick()
            val videoItem = FeedItem().apply {
                id = url
                sourceURL = url
                type = "video"
                dateCreated = System.currentTimeMillis()
            }
            ActivityIntents.openItem(findActivity(), videoItem, "layout")
        }

        // Use this listener to make sure back clicks closes the ad
        val backPressedListener = FlipboardActivity.OnBackPressedListener { handleBack() }
        // The session is created on the main thread and only for pre-embedded ads; until then
        // impressionSession is null and onImpression skips the session calls.
        mraidView.mraidViewLoaded = {
            contentItem.flintAd?.let { ad ->
                if (ad.opensdk_preembedded) {
                    FlipboardManager.instance.runOnMainOrPost {
                        impressionSession = WebAdSession.create(mraidView.webView)
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.mraidViewExpanded = {
            AdManager.logBasicAdMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
            findActivity().addOnBackPressedListener(backPressedListener)
        }
        mraidView.mraidViewClosed = {
            AdManager.logBasicAdMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
            findActivity().removeOnBackPressedListener(backPressedListener)
        }
        // A missing script loads an empty HTML string.
        val isPreEmbedded = contentItem.flintAd?.opensdk_preembedded ?: false
        mraidView.loadHtml(contentItem.script ?: "", isPreEmbedded)
        // Set only after loading, so the early-return checks above leave the view unbound.
        bound = true
        logoView.imageTintList = ColorStateList.valueOf(getColorCompat(context, if (isLightBackground) R.color.og_white else R.color.transparent_dark))
        // Captures the non-null item for the report dialog.
        logoView.setOnClickListener { onLogoClick(section, item) }
    }

    /**
     * Returns whether this [ItemView] is empty.
     *
     * @return true if this [ItemView] is empty
     */
    override fun isEmpty(): Boolean {
        return false
    }

    /**
     * Returns whether scroll can occur.
     *
     * @param y y value of scroll
     * @return whether or not scroll can occur.
     */
    override fun canScroll(y: Int) = false

    override fun getView() = this

    /**
     * Listener to item clicks.
     *
     * @param itemPart    id of the item
     * @param onClickListener listener to the item click
     */
    override fun setActionClickListener(itemPart: Int, onClickListener: OnClickListener) {}

    /**
     * Not used by this view.
     *
     * @param delta time period
     */
    fun onTick(delta: Long) {}

    /**
     * The session is started on every call, but logImpressionNow and recordImpression run only
     * while ad.impressionLogged is false.
     */
    override fun onImpression() {
        item.flintAd?.let { ad ->
            impressionSession?.start()
            if (!ad.impressionLogged) {
                AdManager.logImpressionNow(ad.impressionValue, AdManager.AdEventType.IMPRESSION, ad.impression_tracking_urls,
                    false, ad, this)
                impressionSession?.recordImpression()
            }
        }
    }

    override fun onDetachedFromWindow() {
        item.flintAd?.let { ad ->
            if (ad.impressionLogged) {
                impressionSession?.finish()
                impressionSession = null
            }
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val bottom = b - t - paddingBottom
        val right = r - l - paddingRight

        // Centers the scaled size in the padded area, e.g. width 1080, no padding, contentWidth
        // 900 gives childLeft 90; height 800 with 20 padding and contentHeight 500 gives childTop
        // 20 + (760 - 500) / 2 = 150.
        val childLeft = left + (right - left - contentWidth) / 2
        val childTop = top + (bottom - top - contentHeight) / 2

        // Center the ad, report button at the bottom end
        MarginLayout.layoutChildFromTop(mraidView, childTop, childLeft, right, Gravity.START)
        MarginLayout.layoutChildFromBottom(logoView, bottom, left, right, Gravity.END)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthSpec)
        val heightSize = MeasureSpec.getSize(heightSpec)

        when {
            isSmallAd -> {
                contentWidth = widthSize
                contentHeight = heightSize
                // Small ads take the full spec size exactly, since their padding is zero.
                mraidView.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY))
            }
            else -> {
                val availableWidth = widthSize - paddingLeft - paddingRight
                val availableHeight = heightSize - paddingTop - paddingBottom
                val mraidWidth = mraidView.layoutParams.width
                val mraidHeight = mraidView.layoutParams.height

                val widthRatio = availableWidth.toFloat() / mraidWidth.toFloat()
                val heightRatio = availableHeight.toFloat() / mraidHeight.toFloat()
                // Uses the width ratio when the ad is wider than tall and scaling to width still
                // fits the height, otherwise the height ratio, capped at 1 so the ad is never
                // enlarged; e.g. available 500x800 and ad 600x500 give ratios 0.833 and 1.6, 800 >
                // 416.7, so the scale is 0.833.
                val scale = min(if (mraidWidth > mraidHeight && availableHeight.toFloat() > mraidHeight * widthRatio) widthRatio else heightRatio, 1f)

                mraidView.scaleX = scale
                mraidView.scaleY = scale
                // Continuing the example, the content size becomes 500x416.
                contentWidth = (mraidWidth * scale).toInt()
                contentHeight = (mraidHeight * scale).toInt()
                // Scaling pivots on the view's center, so the visible content shifts inward by
                // half the shrink; translating by (500 - 600) / 2 = -50 and (416 - 500) / 2 = -42
                // moves it back to the laid-out corner.
                mraidView.translationX = (contentWidth - mraidWidth) / 2f
                mraidView.translationY = (contentHeight - mraidHeight) / 2f

                // The view is measured at its full unscaled size; only scaleX and scaleY shrink
                // what is drawn.
                mraidView.measure(
                    MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY))
            }
        }

        // The logo is measured even when GONE.
        measureView(logoView, widthSpec, heightSpec)

        // Takes the spec sizes as given, whatever their mode.
        setMeasuredDimension(widthSize, heightSize)
    }
}
