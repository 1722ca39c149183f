package flipboard.model

import base.BaseFavorites

class GalleryCustomizations(val frame: List<Float>?) : BaseFavorites()
