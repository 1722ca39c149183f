package flipboard.model

import base.BaseFavorites

class VastAd(
    val Creatives: List<Creative>?,
    val Impression: List<String>?
) : BaseFavorites()
