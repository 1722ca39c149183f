/*
 * Plain value implementation of AuthorInterface that the item classes use as their author
 * delegate.
 */
package flipboard.model

data class AuthorCore(
    override val authorDisplayName: String?,
    override val authorSectionLink: ValidSectionLink?,
    override val authorImage: ValidImage?,
    override val authorUsername: String?
) : AuthorInterface
