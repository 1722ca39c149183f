/*
 * Holds a parsed VAST response whose Ad may be absent.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class Vast(
    val Ad: VastAd?
) : BaseFavorites()
