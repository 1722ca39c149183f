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
    private var pageVisible = false
    private var verificationTracker: NativeAdSession? = null

    override val item: FeedItem?
        get() = adItem

    override val view: ViewGroup
        get() = rootView

    init {
        pageView = ConstructedNativeAdView.create(context, 0, false, true, null)
        pageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (!isDfpUnifiedNativeAd) {
            pageView.setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
        }

        adView = if (isDfpUnifiedNativeAd) {
            pageView.createNativeAdView().apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(sidePadding, sidePadding, sidePadding, bottomPadding)
                visibility = View.GONE
            }
        } else null

        rootView = adView ?: pageView
    }

    override fun bind(section: Section?, sectionTrunk: Section?, item: FeedItem?) {
        if (item == null) return
        adItem = item
        val contentItem = adItem.refersTo ?: return

        adView?.setNativeAd(adItem.getDfpUnifiedNativeAd())
        pageView.bindAd(adItem, sectionTrunk)

        if (adView != null || contentItem.isDfpCustomTemplateAd) {
            pageView.setOnClickListener(null)
        } else {
            pageView.setOnClickListener { v -> onContentClick(sectionTrunk, contentItem, v) }
        }
        pageView.setOnPageOffsetChanged { visible ->
            verificationTracker?.let { tracker ->
                if (!pageVisible && visible) {
                    tracker.start2()
                    tracker.recordImpression()
                } else if (pageVisible && !visible) {
                    tracker.finish2()
                    // a fresh session is prepared for the next time the page becomes visible
                    initVerification()
                }
            }
            pageVisible = visible
        }
        pageView.setOnSessionBegun {
            adView?.visibility = View.VISIBLE

            adItem.getFlintAd()?.let { ad ->
                adItem.getDfpNativeCustomTemplateAd()?.let {
                    AdManager.logImpressionNow(ad.getImpressionValue(),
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
        if (adItem.getFlintAd()?.sub_type != "facebook" && adItem.getFlintAd()?.sub_type != "native_adx") {
            initVerification()
        }

        val templateId = adItem.getDfpNativeCustomTemplateAd()?.customFormatId
        if (templateId == null || templateId == "11863818") {
            return
        }
        try {
            adItem.getDfpNativeCustomTemplateAd()?.let {
                it.getDisplayOpenMeasurement()?.apply {
                    setView(rootView)
                    start()
                }
            }
        } catch (e: Exception) {
            adItem.getDfpNativeCustomTemplateAd()?.let { ad ->
                val keys = ad.getAvailableAssetNames()
                // Record customFormatId and all keys that can be called
                val all = keys.joinToString("-") { key -> key + " : " + ad.getText(key) }
                CrashReporter.recordException(e, "$all - ${ad.customFormatId}")
            }
        }
    }

    private fun onContentClick(section: Section?, contentItem: FeedItem, view: View) {
        AdManager.handleAdClick(findActivity(pageView),
                section,
                contentItem.getFlintAd(),
                contentItem.getSourceURL())
        AdManager.logAdClick(contentItem.getClickValue(), contentItem.getClickTrackingUrls(), contentItem.getFlintAd(), false)
    }

    override fun setClickListener(actionId: Int, listener: View.OnClickListener) {}

    override fun canHandleOffset(dx: Int): Boolean {
        return false
    }

    override fun canDismiss(): Boolean {
        return false
    }

    private fun initVerification() {
        adItem.getFlintAd()?.let { ad ->
            ad.vendor_verification_scripts?.let { scripts ->
                verificationTracker = NativeAdSession.factory.create(pageView, context, scripts, false)
            }
        }
    }
}
