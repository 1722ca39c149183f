/*
 * Mutable note holding optional text and optional section links, both null at first.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class Note : BaseFavorites() {
    var sectionLinks: List<FeedSectionLink>? = null
    var text: String? = null
}
