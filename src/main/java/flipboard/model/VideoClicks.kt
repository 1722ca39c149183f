/*
 * Holds a click-through string and a list of click-tracking strings.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class VideoClicks(
    val ClickThrough: String?,
    val ClickTracking: List<String>?
) : BaseFavorites()
