/*
 * Sealed base for RecyclerView holders that each bind one ListItem row.
 */
package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: ListItem)
}
