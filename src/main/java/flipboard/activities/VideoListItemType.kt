package flipboard.activities

/** The kinds of rows in the video playlist, in view-type order. */
enum class VideoListItemType {
    /**
     * Moving an entry changes the view type of every entry after it.
     */
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}
