/*
 * Shows one ad from an AdManagerAdView inside a margin layout, with an optional report icon in a
 * corner. The caller must supply the ad view through setPublisherAdView before bind, setActive,
 * measure or layout, because all of them read that lateinit field. bind adds the ad view once.
 * onMeasure sizes it either to its fixed AdSize or, for full-bleed items, to the whole space
 * offered, and onLayout centres it. Activation switches MraidBridge tracking and resumes or pauses
 * the ad, while onViewed and onImpression send the item's tracking data to AdManager.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView

import listeners.ActiveStateListener

import app.ads2.MraidBridge

import app.android.util.dpToPx
import app.android.util.getColorCompat
import app.android.util.isInDarkTheme
import app.android.util.pxToDp

import res.R

import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginLayout
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section

class AdTileView(context: Context) : MarginLayout(context), ItemView, ActiveStateListener, MraidBridge.VisibilityListener {

    private lateinit var feedItem: FeedItem
    private lateinit var publisherAdView: AdManagerAdView
    /**
     * Guards bind so the ad view is added and the click listener set only on the first call; later
     * binds, even with another item, are ignored.
     */
    private var bound = false
    private var fromBriefing = false
    var fullBleed = false
    private val visibilityTracker = MraidBridge(this)
    /**
     * Set by setFlipping; when true the tile hides itself on attach and stays hidden until
     * setActive(true).
     */
    private var flipping = false
    private val iconView: ImageView = ImageView(context)
    /**
     * Read once at construction, so the icon is created and added only if reporting was enabled
     * when this view was built; onAttachedToWindow checks it again for visibility.
     */
    private val iconEnabled: Boolean = AdHelper.isAdReportButtonEnabled

    init {
        val topPadding = resources.getDimensionPixelSize(R.dimen.adIconPadding)
        val flipboardActivity = FlipboardManager.instance.currentActivity
        // The tint follows the current activity's theme at construction time; with no current
        // activity the light-theme tint is used.
        var currentThemeRes = if (flipboardActivity != null && flipboardActivity.isInDarkTheme()) {
            R.color.iconTintDarkTheme
        } else {
            R.color.iconTintLightTheme
        }
        if (iconEnabled) {
            iconView.setImageResource(R.drawable.adMenuIcon)
            iconView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            iconView.setPadding(topPadding, topPadding, topPadding, topPadding)
            iconView.imageTintList = ColorStateList.valueOf(context.getColorCompat(currentThemeRes))
            addView(iconView)
        }

    }

    /**
     * Returns the flag it was given. Becoming active makes the tile visible again, undoing the
     * GONE set in onAttachedToWindow while flipping, and resumes the ad; becoming inactive pauses
     * it.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        if (active) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return active
    }

    override fun onViewed(millis: Long) {
        // Logs only when the item carries viewed URLs, sending the elapsed millis and the briefing
        // flag with them.
        feedItem.adMetricValues?.viewed?.let { viewedUrls ->
            AdManager.logAdMetricWithValues(
                viewedUrls,
                millis,
                null,
                null,
                fromBriefing()
            )
        }
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): AdTileView = this

    override fun bind(legacySection: Section?, section: Section?, item: FeedItem?) {
        // A null item or an earlier bind makes this a no-op, so feedItem stays unset until a
        // non-null item arrives, and getItem would throw before then.
        if (bound || item == null) return
        feedItem = item
        fullBleed = item.isMraidFullBleed()
        // Set spacing between ads
        val adSpacing = resources.getDimensionPixelSize(R.dimen.adVerticalSpacing)
        // The height comes from the ad's AdSize converted to pixels, and the top and bottom
        // margins get the spacing; the side margins keep the params' own values.
        val employeePublisherAdView = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            publisherAdView.adSize.height.dpToPx(context)
        ).apply { setMargins(leftMargin, adSpacing, rightMargin, adSpacing) }

        publisherAdView.layoutParams = employeePublisherAdView
        addView(publisherAdView)

        // The listener captures this bind's section and item for the report dialog.
        iconView.setOnClickListener {
            handleIconClick(section, item)
        }
        bound = true
    }

    override fun isFullBleed(): Boolean {
        return fullBleed
    }

    override fun onImpression() {
        // Logs nothing when the item has no flint ad.
        feedItem.flintAd?.let { ad ->
            AdManager.logImpressionNow(
                ad.impressionValue,
                AdManager.AdEventType.IMPRESSION,
                ad.impression_tracking_urls,
                fromBriefing(),
                ad,
                null
            )
        }
    }

    fun fromBriefing(): Boolean = fromBriefing

    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = View.GONE
        }
        // The icon shows only when reporting is on and the parent's context is a
        // FlipboardActivity, the same condition handleIconClick needs to open its dialog.
        val activity = (parent as? View)?.context as? FlipboardActivity
        iconView.visibility = if (iconEnabled && activity != null) View.VISIBLE else View.GONE
        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Despite their names, paddingEnd and paddingBottom here hold the inner right and bottom
        // edges in local coordinates.
        val paddingStart: Int = paddingLeft
        val paddingTop: Int = paddingTop
        val paddingEnd: Int = r - l - paddingRight
        val paddingBottom = b - t - paddingBottom
        val utils = MarginLayout
        // Centres the ad vertically between the inner edges: with no padding, a 400 px tall tile
        // and a 250 px outer ad height, adTop = 0 + (400 - 0 - 250) / 2 = 75.
        val adTop = paddingTop +
                (paddingBottom - paddingTop - utils.getOuterHeight(publisherAdView)) / 2
        // The horizontal offset is half the space left beside the ad.
        val adLeft = (paddingEnd - paddingStart - utils.getOuterWidth(publisherAdView)) / 2
        utils.layoutTop(publisherAdView, adTop, adLeft, paddingEnd, Gravity.START)
        utils.layoutGravity(iconView, paddingBottom, paddingStart, paddingEnd, Gravity.END)
    }

    /**
     * Last size given to the ad, compared on each measure so that setAdSizes runs only when a
     * full-bleed size actually changes.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Grab width and height values to set the ad view size in onMeasure
        var fullBleedWidth = if (fullBleed) {
            View.MeasureSpec.getSize(widthMeasureSpec)
        } else {
            publisherAdView.adSize.width.dpToPx(context)
        }
        var fullBleedHeight = if (fullBleed) {
            View.MeasureSpec.getSize(heightMeasureSpec)
        } else {
            publisherAdView.adSize.height.dpToPx(context)
        }

        // Full-bleed tiles take whatever size the parent offers, and other tiles use the ad's
        // fixed AdSize in pixels. Either way the result is cached, and only for full bleed is it
        // sent back to the ad as a new AdSize in dp.
        if (fullBleedWidth != measuredWidth || fullBleedHeight != measuredHeight) {
            measuredWidth = fullBleedWidth
            measuredHeight = fullBleedHeight

            if (fullBleed) {
                publisherAdView.setAdSizes(
                    AdSize(
                        measuredWidth.pxToDp(context),
                        measuredHeight.pxToDp(context)
                    )
                )
            }
        }

        // The ad is always measured at exactly the cached size.
        val adWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val adHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        publisherAdView.measure(adWidthSpec, adHeightSpec)
        // With an UNSPECIFIED height the tile wraps the ad plus its vertical padding; otherwise it
        // takes the offered height. The width always takes the offered width.
        val measuredHeight =
            when (View.MeasureSpec.getMode(heightMeasureSpec)) {
                View.MeasureSpec.UNSPECIFIED -> {
                    paddingTop +
                            MarginLayout.getOuterHeight(publisherAdView) + paddingBottom
                }
                else -> {
                    View.MeasureSpec.getSize(heightMeasureSpec)
                }
            }
        measureChildView(iconView, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), measuredHeight)
    }

    override fun setActionClickListener(id: Int, listener: OnClickListener) {
        // no-op
    }

    override fun canScroll(direction: Int): Boolean {
        return false
    }

    /**
     * These accessors are the only way to supply the ad view; setting one after bind does not add
     * it to the layout, since bind runs once.
     */
    fun getPublisherAdView(): AdManagerAdView = publisherAdView
    fun setPublisherAdView(adView: AdManagerAdView) {
        publisherAdView = adView
    }

    fun setFromBriefing(fromBriefing: Boolean) {
        this.fromBriefing = fromBriefing
    }

    fun destroyAdView() {
        publisherAdView.destroy()
    }

    private fun handleIconClick(section: Section?, item: FeedItem) {
        val activity = (this.parent as? View)?.context as? FlipboardActivity
        if (activity != null) {
            AdHelper.showReportAdDialog(activity, section, item, this)
        }
    }

    /**
     * Swaps the icon drawable at once, but hiding the tile only happens at the next attach.
     */
    fun setFlipping(flipping: Boolean) {
        iconView.setImageResource(if (flipping) R.drawable.adMenuIconFlipping else R.drawable.adMenuIcon)
        this.flipping = flipping
    }
}
