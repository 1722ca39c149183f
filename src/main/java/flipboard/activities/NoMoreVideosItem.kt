/*
 * List item that carries only the NO_MORE_VIDEOS type.
 */
package flipboard.activities

class NoMoreVideosItem : ListItem(VideoListItemType.NO_MORE_VIDEOS)
