package flipboard.activities

internal enum class VideoListItemType {
    CURRENT_VIDEO_INFO,
    HEADER,
    VIDEO_ITEM,
    NO_MORE_VIDEOS
}
