/*
 * Binds a feed item into a tile's title, two subtitles and image. It also sets a click listener
 * that caches the item under the parent section before opening it.
 */
package app.feed.item

import android.view.View
import app.ads2.ImageManager
import app.android.util.setTextOrHide
import flipboard.gui.section.item.BaseTileView
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section
import flipboard.util.ActivityIntents

/** Fills a tile with a feed item (image, title, author and source) and opens the item when the tile is tapped. */
class FeedItemBinder(private val tile: BaseTileView, private val parentSection: Section?, private val navFrom: String) {

    fun bind(item: FeedItem) {
        tile.tileItem = item
        tile.titleView.setTextOrHide(item.strippedTitle ?: item.title)
        tile.primarySubTitleView.setTextOrHide(item.authorDisplayName)
        tile.secondarySubTitleView.setTextOrHide(item.sourceDomain)
        val image = item.availableImage
        // Setting VISIBLE again matters when a reused tile earlier showed an item without an image
        // and was hidden.
        if (image != null) {
            tile.imageView.visibility = View.VISIBLE
            ImageManager.with(tile.context).load(image).intoMediaView(tile.imageView)
        } else {
            tile.imageView.visibility = View.GONE
        }
        tile.setOnClickListener {
            FeedItemCache.cacheItem(parentSection, item)
            ActivityIntents.openItem(tile.context, item, navFrom)
        }
    }
}
