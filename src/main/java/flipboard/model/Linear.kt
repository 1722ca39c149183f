/*
 * Holder for a duration string, media files, tracking events and click targets, all nullable.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class Linear(
        val Duration: String?,
        val MediaFiles: List<MediaFile>?,
        val TrackingEvents: TrackingEvents?,
        val VideoClicks: VideoClicks?
) : BaseFavorites()
