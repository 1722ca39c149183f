/*
 * RecyclerView adapter for a video playlist. setItems replaces the whole list with an optional
 * current-video info row, a header, then either the video rows or one no-more-videos row;
 * addVideoItem appends single video rows as more load. View types are VideoListItemType ordinals,
 * which onCreateViewHolder maps back to view holders. Binding a row near the end asks the
 * SectionActions handler for the next page.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import app.ads2.SectionActions

internal class VideoListAdapter(private val actionHandler: SectionActions, private val onClickVideo: (ValidItem<FeedItem>) -> Unit)
    : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Indexes here are adapter positions, so every change is followed by a notify call.
     */
    private val items: MutableList<ListItem> = mutableListOf()

    fun addVideoItem(item: VideoUrlItem<FeedItem>) {
        items.add(VideoListItem(item))
        // Notifies only the new last position, so existing rows are not rebound.
        notifyItemInserted(items.lastIndex)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(items[position])

        // Signal the action handler once the bound position is close to the end of the list.
        if (position + 5 >= items.size - 1) {
            // With 20 items, binding position 14 or later triggers this (14 + 5 >= 19); it fires
            // on every such bind, so the handler can be called repeatedly while the user stays
            // near the end.
            actionHandler.loadNextPage()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // viewType is the ordinal from getItemViewType; the when covers every constant, so it
        // needs no else branch.
        val itemType = VideoListItemType.values()[viewType]
        return when (itemType) {
            VideoListItemType.HEADER -> FeedHeaderViewHolder(parent)
            VideoListItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
            VideoListItemType.VIDEO_ITEM -> VideoViewHolder(parent, onClickVideo)
            VideoListItemType.CURRENT_VIDEO_INFO -> VideoInfoViewHolder(parent, actionHandler)
        }
    }

    fun setItems(currentVideoItem: FeedItem?, videoItems: List<VideoUrlItem<FeedItem>>, headerTitle: String) {
        items.clear()
        if (currentVideoItem != null) {
            // A current item that does not convert to a video item gets no info row, and the list
            // starts at the header.
            currentVideoItem.toVideoItem(false)?.let {
                items.add(CurrentVideoInfoItem(it))
            }
        }

        items.add(HeaderItem(title = headerTitle))

        if (videoItems.isEmpty()) {
            items.add(NoMoreVideosItem())
        } else {
            videoItems.forEach { item ->
                items.add(VideoListItem(item))
            }
        }

        // A full change notification because the whole list was replaced.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].getViewType().ordinal
    }
}
