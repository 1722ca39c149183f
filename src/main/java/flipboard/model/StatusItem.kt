/*
 * A "status" feed item with text and section links. Author queries forward to author.
 */
package flipboard.model

class StatusItem<T>(
    core: ItemCore<T>,
    val sourceUrl: String?,
    val text: String,
    val sectionLinks: List<ValidSectionLink>,
    val author: AuthorCore,
    val style: String?
) : ValidItem<T>("status", core), AuthorInterface by author
