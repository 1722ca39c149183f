/*
 * Holds an optional list of strings per tracked event. Any list may be null.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class Tracking(
    val firstQuartile: List<String>?,
    val thirdQuartile: List<String>?,
    val midpoint: List<String>?,
    val start: List<String>?,
    val complete: List<String>?,
    val pause: List<String>?,
    val fullscreen: List<String>?
) : BaseFavorites()
