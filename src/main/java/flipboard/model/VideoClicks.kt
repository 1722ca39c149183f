package flipboard.model

import base.BaseFavorites

class VideoClicks(
    val ClickThrough: String?,
    val ClickTracking: List<String>?
) : BaseFavorites()
