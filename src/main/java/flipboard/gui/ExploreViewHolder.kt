/*
 * A sealed pair of RecyclerView holders for the explore screen. One wraps an ExploreTabPresenter's
 * view; the other looks up a ListView inside its item view.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.res3.IdRes

sealed class ExploreViewHolder(
        itemView: View,
) : RecyclerView.ViewHolder(itemView) {
    class PresenterViewHolder(val presenter: ExploreTabPresenter) : ExploreViewHolder(presenter.view)

    class ListViewHolder(itemView: View) : ExploreViewHolder(itemView) {
        /**
         * The item view must contain this id.
         */
        val listView: ListView = itemView.findViewById(IdRes.explore_tab_list_view)
    }

    companion object {
    }
}
