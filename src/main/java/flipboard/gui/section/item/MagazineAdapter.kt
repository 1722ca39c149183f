/*
 * RecyclerView adapter that shows a fixed list of feed items as carousel cards. It creates each
 * holder for the given section and binds items by position, passing "magazine" and false.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.item.CarouselItemViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

class MagazineAdapter(
        private val section: Section,
        private val magazineList: List<FeedItem>
) : RecyclerView.Adapter<CarouselItemViewHolder>() {

    override fun getItemCount(): Int {
        return magazineList.size
    }

    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
        holder.bindFeedItem(magazineList[position], "magazine", false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
        // Every holder is created the same way, since there is only one view type.
        return CarouselItemViewHolder.create(section, parent, true)
    }

}
