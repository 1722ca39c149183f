/*
 * List row wrapping the video shown in the current-video info position.
 */
package flipboard.activities

import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoInfoItem(val videoItem: VideoItem<FeedItem>) : ListItem(VideoListItemType.CURRENT_VIDEO_INFO)
