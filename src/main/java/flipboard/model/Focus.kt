package flipboard.model

/** Focal point of an image, as fractions of its original width and height. */
data class Focus(val x: Float, val y: Float)
