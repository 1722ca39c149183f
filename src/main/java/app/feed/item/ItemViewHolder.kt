package app.feed.item

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

/** View holder for one row of the feed; binds the [PackageItem] shown at its position. */
abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageItem, section: Section)
}
