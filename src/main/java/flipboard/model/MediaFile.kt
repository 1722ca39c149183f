/*
 * Media file entry with nullable type and uri; width and height default to 0.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class MediaFile(
        val type: String?,
        val uri: String?,
        val width: Int = 0,
        val height: Int = 0
): BaseFavorites()
