package flipboard.model

import sj.BaseFavorites

class Linear(
        val Duration: String?,
        val MediaFiles: List<MediaFile>?,
        val TrackingEvents: TrackingEvents?,
        val VideoClicks: VideoClicks?
) : BaseFavorites()
