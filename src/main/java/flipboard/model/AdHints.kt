package flipboard.model

import base.BaseFavorites

class AdHints : BaseFavorites() {
    var units: List<AdUnit> = emptyList()
}
