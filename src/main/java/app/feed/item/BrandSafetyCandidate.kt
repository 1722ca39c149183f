package app.feed.item

import flipboard.model.FeedItem

/** A feed row whose items give the brand-safety keys of an ad placed next to it. */
interface BrandSafetyCandidate {
    var brandSafetyChecked: Boolean

    fun markBrandSafetyChecked(checked: Boolean) {
        brandSafetyChecked = checked
    }
}

/** Calls [action] for at most [limit] of the feed items this row shows. */
fun PackageItem.forEachFeedItem(limit: Int, action: (FeedItem) -> Unit) {
    val feedItems = when (this) {
        is ItemListProvider -> items.map { it.legacyItem }
        is PackageItemHolder<*> -> listOf(item.legacyItem)
        else -> emptyList()
    }
    feedItems.take(limit).forEach(action)
}
