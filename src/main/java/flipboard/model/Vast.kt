package flipboard.model

import base.BaseFavorites

class Vast(
    val Ad: VastAd?
) : BaseFavorites()
