/*
 * Holds a cookie's name, domain and value as a data class with value-based equality.
 */
package flipboard.model

import flipboard.model.BaseFavorites

data class Cookie(val name: String, val domain: String, val value: String) : BaseFavorites()
