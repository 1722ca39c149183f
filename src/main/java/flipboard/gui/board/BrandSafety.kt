package flipboard.gui.board

import flipboard.model.Ad
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import res.R

/** Number of pages before the last brand-safe page in which a brand safety ad may be placed. */
fun brandSafetyInsertionRange(): Int = AdHelper.getInsertionRangeFlipping()

/** Number of pages past the insertion point that must be grouped before a brand safety ad is placed. */
fun brandSafetyLookahead(): Int = 1

/** Whether [ad] asks to be placed only next to brand-safe content. */
fun isBrandSafetyAd(ad: Ad): Boolean = ad.item?.isBrandSafetyAd == true

/** Whether brand safety checks apply to ads placed while flipping. */
fun isBrandSafetyEnabled(): Boolean = AdHelper.isBrandSafetyEnabled(false)

/** Destroys the web view of an ad that is no longer shown. */
fun releaseAdWebView(adHolder: AdManager.AdHolder) {
    val view = adHolder.view ?: return
    (view as? MraidView ?: view.findViewById<MraidView>(R.id.mraid_view))?.destroyWebView()
    adHolder.view = null
}
