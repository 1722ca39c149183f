/*
 * Shows paged view-history items in a RecyclerView, inflating one row per holder and binding each
 * loaded item to it. getVisibleItems asks the same LinearLayoutManager which rows are on screen
 * and can widen that range by a margin.
 */
package app.viewhistory

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads2.SectionActions
import app.res3.StringIds
import flipboard.service.Section

class ViewHistoryAdapter( private val actionHandler: SectionActions, private val layoutManager: LinearLayoutManager, private val section: Section) :
    PagingDataAdapter<ViewHistoryItem, ReplyToThreadItem>(ViewHistoryItem.diffCallback()) {

    fun getVisibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryItem> {
        val size = itemCount
        if (size == 0) return emptyList()
        // Both ends are clamped to 0..size-1; e.g. size 10, visible 2..5, threshold 3 gives -1→0
        // and 8→8, so items 0..8.
        val range = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, (size - 1)).rangeTo(
            (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, (size - 1))
        )
        return snapshot().items.subList(range.start, range.endInclusive + 1)
    }

    override fun onBindViewHolder(holder: ReplyToThreadItem, position: Int) {
        // An item not yet loaded comes back null and its holder is left unbound.
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyToThreadItem {
        val view = LayoutInflater.from(parent.context).inflate(StringIds.itemTiny, parent, false)
        return ReplyToThreadItem(
            view,
            actionHandler,
            section
        )
    }
}
