package flipboard.gui.section.item

/** How a discovery module lays out its child items. */
enum class DiscoModStyle {
    CAROUSEL,
    GRID
}
