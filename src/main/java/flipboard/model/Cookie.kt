package flipboard.model

import base.BaseFavorites

data class Cookie(val name: String, val domain: String, val value: String) : BaseFavorites()
