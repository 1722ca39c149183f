/*
 * Feed row for a persistent video ad. create builds the ad view from the briefing video layout and
 * wraps it together with the ad manager. bind takes the ad from the item's ad holder and hands it
 * to the view along with the ad manager and the section passed to bind.
 */
package app.feed.item

import android.view.ViewGroup
import app.res.R
import flipboard.gui.PersistentVideoAdView
import flipboard.service.BriefingAdManager
import flipboard.service.Section

internal class PersistentVideoAdViewHolder(
        private val persistentVideoAdView: PersistentVideoAdView,
        private val adManager: BriefingAdManager,
        private val section: Section)
    : ItemViewHolder(persistentVideoAdView) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val ad = (packageItem as AdVastViewHolder).adHolder.ad
        persistentVideoAdView.bindAd(adManager, section, ad)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: BriefingAdManager, section: Section): PersistentVideoAdViewHolder {
            val persistentVideoAdView = PersistentVideoAdView(parent.context, R.layout.briefing_video_ad)
            return PersistentVideoAdViewHolder(persistentVideoAdView, adManager, section)
        }
    }
}
