/*
 * Result holder for a list of FeedSection items that defaults to an empty list.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class MyListResult : BaseFavorites() {
    var items: List<FeedSection> = emptyList()
}
