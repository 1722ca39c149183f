package app.feed.item

import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.service.AdManager
import flipboard.service.Section

/** Keeps the space of an ad whose view floats above the feed; the ad view itself is shown by the floating view coordinator. */
class AdShadowViewHolder private constructor(private val container: FrameLayout) : ItemViewHolder(container) {

    constructor(parent: ViewGroup) : this(FrameLayout(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
    })

    override fun bind(packageItem: PackageItem, section: Section) {
        @Suppress("UNCHECKED_CAST")
        val adView = (packageItem as AdItemBase<AdManager.AdHolder>).adHolder.view
        val params = container.layoutParams
        params.height = adView?.height?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT
        container.layoutParams = params
    }
}
