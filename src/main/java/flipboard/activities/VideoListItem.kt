/*
 * List item that wraps one video entry and is typed as VIDEO_ITEM.
 */
package flipboard.activities

import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

class VideoListItem(val videoItem: VideoUrlItem<FeedItem>) : ListItem(VideoListItemType.VIDEO_ITEM)
