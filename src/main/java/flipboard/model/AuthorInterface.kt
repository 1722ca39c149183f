package flipboard.model

/** An item that names its author: display name, profile link, avatar and username. */
interface AuthorInterface {
    val authorDisplayName: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorUsername: String?
}
