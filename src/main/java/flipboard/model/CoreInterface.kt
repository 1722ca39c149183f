package flipboard.model

/** The fields every valid feed item has, whatever its type; [T] is the legacy item it was made from. */
interface CoreInterface<T> {
    val id: String
    val positionInFeed: Int?
    val legacyItem: T
    val captionItem: StatusItem<T>?
    val isInGroup: Boolean
    val service: String?
    val dateCreated: Long?
    val contentQuality: String
    val displaySize: ValidItem.Size?
    val sourceDomain: String?
    val moreStoriesSectionLink: ValidSectionLink?
    val hasPaywall: Boolean
}
