package flipboard.activities

/** A row of the video playlist; its type picks the view holder that shows it. */
abstract class ListItem(private val viewType: VideoListItemType) {
    fun getViewType(): VideoListItemType = viewType
}
