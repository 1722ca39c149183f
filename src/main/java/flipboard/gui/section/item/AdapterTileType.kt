package flipboard.gui.section.item

/** Shape of the tiles in a discovery module carousel, in the order of the `tileType` attribute values. */
enum class AdapterTileType {
    STANDARD_SQUARE,
    TALL
}
