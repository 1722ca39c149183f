/*
 * Holder base so the adapter can bind any row through one call.
 */
package tvhome

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class TvViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(row: TvRow)
}
