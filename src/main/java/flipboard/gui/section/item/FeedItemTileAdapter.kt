/*
 * Feeds a list of FeedItems into tile view holders and lets ListAdapter diff updates with
 * FeedItem's callback. tileType is fixed per adapter and decides which tile class every holder
 * gets.
 */
package flipboard.gui.section.item

import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter

import flipboard.model.FeedItem
import flipboard.service.Section

class FeedItemTileAdapter(
    private val tileType: AdapterTileType,
    private val parentSection: Section?
) : ListAdapter<FeedItem, TileViewHolder>(FeedItem.diffUtilItemCallback) {

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        holder.tileHelper.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        val ctx = parent.context

        // viewType is ignored, so all rows share one tile class.
        val tileView = when (tileType) {
            AdapterTileType.STANDARD_SQUARE -> StandardSquareTile(ctx)
            AdapterTileType.TALL -> TileItemView(ctx)
        }

        return TileViewHolder(tileView, parentSection)
    }
}
