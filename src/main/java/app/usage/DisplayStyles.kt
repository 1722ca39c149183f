package app.usage

import flipboard.gui.section.item.DiscoModStyle
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent.DisplayStyle

/** The layout an item (or an ad's item) is shown in, for the display_style usage field; null when it is a plain item. */
object DisplayStyles {
    @JvmStatic
    fun forItem(item: FeedItem): DisplayStyle? = when {
        item.isDiscoMod -> if (item.discoModStyle == DiscoModStyle.GRID) DisplayStyle.grid else DisplayStyle.carousel
        item.isStoryBoard -> DisplayStyle.carousel
        else -> null
    }

    @JvmStatic
    fun forAd(ad: Ad): DisplayStyle? = ad.item?.let { forItem(it) }

    @JvmStatic
    fun getDisplayStyle(item: FeedItem): DisplayStyle? = forItem(item)
}
