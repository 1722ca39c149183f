package flipboard.model

import sj.BaseFavorites

class MediaFile(
        val type: String?,
        val uri: String?,
        val width: Int = 0,
        val height: Int = 0
): BaseFavorites()
