package app.feed.item

import android.view.View
import flipboard.model.Ad

/** The ad rows of a feed. */
interface AdViewHolder {

    /** Told what happens to the ads shown in a feed. */
    interface EventHandler {
        fun onAdShown(ad: Ad)

        fun onAdClicked(ad: Ad, view: View)

        fun onAdExpanded(ad: Ad)

        fun onAdDismissed(ad: Ad)
    }
}
