/*
 * Holds an optional title and image, each a nullable string.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class Customizations(
    val title: String?,
    val image: String?
) : BaseFavorites()
