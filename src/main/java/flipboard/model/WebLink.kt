package flipboard.model

import base.BaseFavorites

class WebLink(
    val title: String,
    val url: String
) : BaseFavorites()
