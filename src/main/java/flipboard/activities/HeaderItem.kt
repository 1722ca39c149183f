package flipboard.activities

/** The title row above the videos of the playlist. */
class HeaderItem(val title: String) : ListItem(VideoListItemType.HEADER)
