/*
 * A feed item of type "sectionCover" for a section, forwarding author queries to its author value.
 */
package flipboard.model

data class SectionCoverItem<T>(
    override val core: ItemCore<T>,
    val sectionId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    val description: String?,
    val author: AuthorCore
) : ValidItem<T>("sectionCover", core), AuthorInterface by author
