package flipboard.gui.section.item

/** Which side of a square tile is fixed by its parent, in the order of the `dimensionConstrained` attribute values. */
enum class DimensionConstraint {
    HEIGHT,
    WIDTH
}
