/*
 * Fills a fixed grid of four tile views from a feed item's children. Each child and tile pair is
 * bound through a new FeedItemBinder tagged discovery_module_grid.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.android.util.setTextOrHide
import app.res3.IdRes
import app.res3.StringIds
import app.feed.item.FeedItemBinder

internal class DiscoveryModuleGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BaseSectionItemView(context, attrs, defStyleAttr) {

    private val tiles: List<BaseTileView>

    private val itemView: View
    private val titleView: TextView

    init {
        itemView = LayoutInflater.from(context).inflate(StringIds.discovery_module_grid, this)
        titleView = itemView.findViewById(IdRes.discovery_module_grid_title)
        tiles = listOf(
            itemView.findViewById(IdRes.discovery_module_grid_tile_one),
            itemView.findViewById(IdRes.discovery_module_grid_tile_two),
            itemView.findViewById(IdRes.discovery_module_grid_tile_three),
            itemView.findViewById(IdRes.discovery_module_grid_tile_four),
        )
    }

    override fun updateContent() {
        setTextOrHide(titleView, item.title)
        feedItem.items?.let {
            // zip stops at the shorter list, so a fifth child is ignored. With two children only
            // the first two tiles are bound and the rest are left as they were, and a null
            // children list leaves every tile untouched.
            for ((tileItem, tile) in it.zip(tiles)) {
                val binder = FeedItemBinder(tile, section, "discovery_module_grid")
                binder.bind(tileItem)
            }
        }
    }
}
