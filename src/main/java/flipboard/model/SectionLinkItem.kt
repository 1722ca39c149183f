/*
 * A clickable feed item of type "section" linking to a section, forwarding author queries to
 * author.
 */
package flipboard.model

class SectionLinkItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val feedType: String?,
    val image: ValidImage?,
    val author: AuthorCore,
    val isStoryboardSection: Boolean,
    val followers: Int?
) : ValidClickableItem<T>("section", core, sourceUrl), AuthorInterface by author {
    /**
     * Read once at construction and not refreshed afterwards.
     */
    val remoteId = sectionLink.remoteId
}
