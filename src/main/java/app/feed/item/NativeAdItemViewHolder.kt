/*
 * Binds a constructed native ad into a feed row and forwards shown, click, expand and dismiss
 * events to the event handler. create builds the ad view and, for DFP ads, wraps it in a
 * NativeAdView that becomes the row's root view and carries the padding. bind then reads the ad
 * from the item's holder and wires the listeners.
 */
package app.feed.item

import android.view.View
import android.view.ViewGroup
import app.res3.DimenIds
import app.res3.StringIds
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.Section

class NativeAdItemViewHolder private constructor(
    private val constructedNativeAdItemView: ConstructedNativeAdView,
    private val dfpUnifiedNativeAdView: NativeAdView?,
    private val adEventHandler: AdViewHolder.EventHandler
) : ItemViewHolder(dfpUnifiedNativeAdView ?: constructedNativeAdItemView) {

    private fun onAdClicked(ad: Ad, view: View) {
        adEventHandler.onAdClicked(ad, view)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Unchecked cast: the item must be an AdItemBase holding an AdManager.AdHolder, or a
        // ClassCastException is thrown.
        val ad = (packageItem as AdItemBase<AdManager.AdHolder>).adHolder.ad
        val adItem = ad.item
        // An ad item with no refersTo returns here, before the ad is marked shown or any view is
        // bound.
        val refersTo = adItem.refersTo ?: return
        if (dfpUnifiedNativeAdView != null) {
            dfpUnifiedNativeAdView.setNativeAd(adItem.dfpUnifiedNativeAd)
        }
        adEventHandler.onAdShown(ad)
        constructedNativeAdItemView.bindAd(adItem, section)
        // The click listener is attached only when there is no DFP wrapper and the target is not a
        // DFP custom template ad.
        if (dfpUnifiedNativeAdView == null) {
            if (!refersTo.isDfpCustomTemplateAd) {
                constructedNativeAdItemView.setOnClickListener { view -> onAdClicked(ad, view) }
            }
        }
        // Session callbacks are reassigned on every bind, so a recycled view reports events for
        // its current ad only.
        constructedNativeAdItemView.onSessionBegun = {
            adEventHandler.onAdExpanded(ad)
        }
        constructedNativeAdItemView.onSessionEnded = {
            adEventHandler.onAdDismissed(ad)
        }
    }

    companion object {

        fun create(
            parent: ViewGroup,
            adEventHandler: AdViewHolder.EventHandler,
            isDfp: Boolean,
            maxHeight: Int?
        ): NativeAdItemViewHolder {
            val sidePadding = parent.context.resources.getDimensionPixelSize(DimenIds.native_ad_padding)
            val topPadding = parent.context.resources.getDimensionPixelSize(DimenIds.native_ad_padding_top)
            val adItemView = ConstructedNativeAdView.create(
                parent.context,
                StringIds.native_ad_item,
                true,
                maxHeight = maxHeight
            )
            // Non-DFP views get the padding directly, so each path pads exactly one view.
            if (!isDfp) {
                adItemView.setPadding(sidePadding, topPadding, sidePadding, sidePadding)
            }
            // DFP ads get wrapped in a NativeAdView, which then carries the padding instead
            val dfpView: NativeAdView? = if (isDfp) {
                adItemView.createNativeAdView().also {
                    it.setPadding(sidePadding, topPadding, sidePadding, sidePadding)
                }
            } else {
                null
            }
            return NativeAdItemViewHolder(adItemView, dfpView, adEventHandler)
        }

    }
}
