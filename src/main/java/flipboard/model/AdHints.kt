/*
 * Holds a mutable list of ad units, empty by default rather than null.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class AdHints : BaseFavorites() {
    var units: List<AdUnit> = emptyList()
}
