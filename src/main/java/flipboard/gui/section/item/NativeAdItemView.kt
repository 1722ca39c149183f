/*
 * Shows one native ad inside a section feed. A ConstructedNativeAdView always renders the ad; for
 * unified native ads it is wrapped in a NativeAdView, which stays hidden until the page view
 * reports that its session has begun. bind stores the item and then wires up click handling,
 * verification sessions driven by visibility changes, impression logging and open measurement for
 * custom template ads. The offset callback and initVerification share pageVisible and
 * verificationTracker. bind must run before getItem, because reading the lateinit adItem earlier
 * throws.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import app.res3.DrawableIds
import app.ads2.CrashReporter
import app.ads2.findActivity
import app.ads.NativeAdSession

class NativeAdItemView(private val context: Context, isDfpUnifiedNativeAd: Boolean) : ItemView {
    private val sidePadding: Int = context.resources.getDimensionPixelSize(DrawableIds.resL)
    private val bottomPadding: Int = context.resources.getDimensionPixelSize(DrawableIds.resP)
    private lateinit var adItem: FeedItem
    private val pageView: ConstructedNativeAdView
    private val adView: NativeAdView?
    private val rootView: ViewGroup
    /**
     * Last visibility the page view reported, kept so that only changes between visible and hidden
     * act on the tracker.
     */
    private var pageVisible = false
    /**
     * Stays null when the ad has no vendor verification scripts or when its sub_type is excluded;
     * a new one replaces it each time the page is hidden.
     */
    private var verificationTracker: NativeAdSession? = null

    override fun getItem(): FeedItem? = adItem

    override fun getView(): ViewGroup = rootView

    init {
        pageView = ConstructedNativeAdView.create(context, 0, false, true, null)
        pageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Padding goes either on the page view or on the wrapper, never both, so unified ads are
        // not inset twice.
        if (!isDfpUnifiedNativeAd) {
            pageView.setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
        }

        adView = if (isDfpUnifiedNativeAd) {
            pageView.createNativeAdView().apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
                // Made visible by the onSessionBegun callback set in bind.
                visibility = View.GONE
            }
        } else null

        // Becomes what getView returns: the wrapper when there is one, otherwise the page view.
        rootView = adView ?: pageView
    }

    override fun bind(section: Section?, sectionTrunk: Section?, item: FeedItem?) {
        // A null item leaves the earlier binding in place.
        if (item == null) return
        adItem = item
        // Without a referenced item, bind stops after storing adItem, so no callbacks are set.
        val contentItem = adItem.refersTo ?: return

        adView?.setNativeAd(adItem.dfpUnifiedNativeAd)
        pageView.bindAd(adItem, sectionTrunk)

        // Setting the listener to null, rather than leaving it alone, removes a click listener set
        // by an earlier bind.
        if (adView != null || contentItem.isDfpCustomTemplateAd) {
            pageView.setOnClickListener(null)
        } else {
            pageView.setOnClickListener { v -> onContentClick(sectionTrunk, contentItem, v) }
        }
        // For reported values false, true, true, false: the first true starts the session and
        // records one impression, the second true does nothing, and the false finishes the session
        // and prepares a new one.
        pageView.onPageOffsetChanged = { visible ->
            verificationTracker?.also { tracker ->
                if (!pageVisible && visible) {
                    tracker.start()
                    tracker.recordImpression()
                } else if (pageVisible && !visible) {
                    tracker.finish()
                    // a fresh session is prepared for the next time the page becomes visible
                    initVerification()
                }
            }
            pageVisible = visible
        }
        // An impression is logged here only when the item has both a flintAd and a custom template
        // ad.
        pageView.onSessionBegun = {
            adView?.visibility = View.VISIBLE

            adItem.flintAd?.let { ad ->
                adItem.dfpNativeCustomTemplateAd?.let {
                    AdManager.logImpressionNow(ad.impressionValue,
                            AdManager.AdEventType.IMPRESSION,
                            ad.impression_tracking_urls,
                            false,
                            ad,
                            pageView
                    )
                }
            }
        }
        // setup verification tracker
        if (adItem.flintAd?.sub_type != "facebook" && adItem.flintAd?.sub_type != "native_adx") {
            // Ads with these two sub_types get no tracker from this bind.
            initVerification()
        }

        val templateId = adItem.dfpNativeCustomTemplateAd?.customFormatId
        // A null format id or this one format id returns before open measurement starts.
        if (templateId == null || templateId == "11863818") {
            return
        }
        try {
            adItem.dfpNativeCustomTemplateAd?.let {
                it.getDisplayOpenMeasurement()?.apply {
                    setView(rootView)
                    start()
                }
            }
        } catch (e: Exception) {
            // The report lists each asset as "name : text" joined by "-", then the format id, for
            // example "title : Hi-body : Text - 42".
            adItem.dfpNativeCustomTemplateAd?.let { ad ->
                val keys = ad.getAvailableAssetNames()
                // Record customFormatId and all keys that can be called
                val all = keys.joinToString("-") { key -> key + " : " + ad.getText(key) }
                CrashReporter.recordException(e, "$all - ${ad.customFormatId}")
            }
        }
    }

    private fun onContentClick(section: Section?, contentItem: FeedItem, view: View) {
        // Uses the referenced item's ad and source URL, not the ones on adItem.
        AdManager.handleAdClick(pageView.findActivity(),
                section,
                contentItem.flintAd,
                contentItem.sourceURL)
        AdManager.logAdClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, false)
    }

    override fun setActionClickListener(actionId: Int, listener: View.OnClickListener) {}

    /**
     * Returning false leaves offset changes unhandled by this view.
     */
    override fun onPageOffsetChange(dx: Int): Boolean {
        return false
    }

    fun canDismiss(): Boolean {
        return false
    }

    private fun initVerification() {
        // Leaves the current tracker unchanged when there is no flintAd or no scripts.
        adItem.flintAd?.let { ad ->
            ad.vendor_verification_scripts?.let { scripts ->
                verificationTracker = NativeAdSession.create(pageView, context, scripts, false)
            }
        }
    }
}
