package flipboard.gui.board

/** Why the user reports an ad; the constant's name is the reason sent to the server. */
enum class AdReportingType {
    deceptive,
    broken,
    irrelevant,
    inappropriate,
    fake
}
