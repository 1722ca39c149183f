/*
 * Holds an optional list of float frame values as a BaseFavorites subclass.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class GalleryCustomizations(val frame: List<Float>?) : BaseFavorites()
