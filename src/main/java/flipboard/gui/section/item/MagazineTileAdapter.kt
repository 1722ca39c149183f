/*
 * Shows a fixed list of magazine link models in a RecyclerView. It creates carousel holders for
 * the given section and binds each position's item with the shared action handler.
 */
package flipboard.gui.section.item

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.ads2.SectionActions
import app.feed.item.CarouselItemViewHolder
import app.feed.item.SectionLinkItemModel

import flipboard.service.Section

class MagazineTileAdapter(
    private val section: Section,
    private val actionHandler: SectionActions,
    private val magazineList: List<SectionLinkItemModel>
) : RecyclerView.Adapter<CarouselItemViewHolder>() {

    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
        val item = magazineList[position].item
        holder.bindLinkItem(item, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
        return CarouselItemViewHolder.create(section, parent)
    }

    /**
     * The count follows the list given at construction, and this adapter has no way to replace it.
     */
    override fun getItemCount(): Int = magazineList.size
}
