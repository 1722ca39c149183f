/*
 * Puts an existing ad view into a container that this holder owns. create builds a full-width
 * FrameLayout with the theme's primary background, tall as the parent for full-page ads and as
 * tall as its content otherwise. bind then moves the ad holder's view into that container, first
 * handing the briefing ad manager to feed ad views.
 */
package app.feed.item

import android.view.ViewGroup
import android.widget.FrameLayout
import app.android.util.getThemeDataValue
import app.res3.R
import flipboard.gui.FeedAdView
import flipboard.service.AdManager
import flipboard.service.BriefingAdManager
import flipboard.service.Section

class AdItemViewHolder(
    private val containerView: ViewGroup,
    private val adManager: BriefingAdManager
) : ItemViewHolder(containerView) {
    override fun bind(packageItem: PackageItem, section: Section) {
        @Suppress("UNCHECKED_CAST")
        val holder = packageItem as AdItemBase<AdManager.AdHolder>
        val adView = holder.adHolder.view
        if (adView is FeedAdView) {
            adView.adManager = adManager
        }
        // detach from the current parent
        (adView.parent as? ViewGroup)?.removeView(adView)
        containerView.removeAllViews()
        containerView.addView(adView)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: BriefingAdManager, isFullPageAd: Boolean = false): AdItemViewHolder {
            val container = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (isFullPageAd) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(getThemeDataValue(context, R.attr.colorBackgroundPrimary))
            }
            return AdItemViewHolder(container, adManager)
        }
    }
}
