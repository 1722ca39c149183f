/*
 * Holds one ad's creatives and impression strings, both of which are nullable.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class VastAd(
    val Creatives: List<Creative>?,
    val Impression: List<String>?
) : BaseFavorites()
