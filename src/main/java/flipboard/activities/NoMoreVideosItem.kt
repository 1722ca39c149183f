package flipboard.activities

class NoMoreVideosItem : ListItem(ListItemType.NO_MORE_VIDEOS)
