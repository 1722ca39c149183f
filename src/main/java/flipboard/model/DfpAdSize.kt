package flipboard.model

/** A width x height slot size requested from or returned by the DFP ad server. */
class DfpAdSize(val height: Int, val width: Int) : BaseFavorites()
