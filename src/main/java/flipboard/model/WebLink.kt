/*
 * Holds a required title and URL for a web link.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class WebLink(
    val title: String,
    val url: String
) : BaseFavorites()
