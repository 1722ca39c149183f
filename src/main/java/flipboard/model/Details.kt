package flipboard.model

import base.BaseFavorites

class Details(val customizations: Customizations?) : BaseFavorites()
