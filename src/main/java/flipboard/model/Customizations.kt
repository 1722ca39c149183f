package flipboard.model

import base.BaseFavorites

class Customizations(
    val title: String?,
    val image: String?
) : BaseFavorites()
