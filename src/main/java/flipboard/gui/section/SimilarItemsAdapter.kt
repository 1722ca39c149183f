package flipboard.gui.section

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.section.item.StandardSquareTile
import flipboard.gui.section.item.TileViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

/** Shows the items similar to an article as a row of square tiles that open the item when tapped. */
class SimilarItemsAdapter(
    private val context: Context,
    private val section: Section,
    private val items: List<FeedItem>
) : RecyclerView.Adapter<TileViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder =
        TileViewHolder(StandardSquareTile(context), section)

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        holder.tileHelper.bind(items[position])
    }
}
