package flipboard.model

import base.BaseFavorites

class Creative(
    val Linear: Linear?
) : BaseFavorites()
