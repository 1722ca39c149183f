/*
 * Describes one ad unit by id and type, with an optional key-value map.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class AdUnit : BaseFavorites() {
    var kvs: Map<String, Any>? = null
    var type: String? = null
    var unit_id: String? = null
}
