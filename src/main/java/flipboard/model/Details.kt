/*
 * Wraps an optional Customizations value as a BaseFavorites subclass.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class Details(val customizations: Customizations?) : BaseFavorites()
