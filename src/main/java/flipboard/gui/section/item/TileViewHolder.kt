/*
 * Holds a tile view in a RecyclerView holder, paired with a binder labelled for the discovery
 * carousel.
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView
import app.feed.item.FeedItemBinder
import flipboard.service.Section

class TileViewHolder(tile: BaseTileView, parentSection: Section?): RecyclerView.ViewHolder(tile) {
    val tileHelper = FeedItemBinder(tile, parentSection, "discovery_module_carousel")
}
