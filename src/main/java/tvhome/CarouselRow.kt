/*
 * Row data that pairs video items with their section id and carousel type.
 */
package tvhome

import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CarouselRow(val items: List<VideoItem<FeedItem>>, val sectionId: String, viewType: TvHomeAdapter.Companion.ViewType)
    : TvRow(viewType)
