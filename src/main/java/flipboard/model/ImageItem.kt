/*
 * Image feed item that pairs a valid picture with its title, author and ad metrics, and exposes
 * author details by forwarding to its AuthorCore.
 */
package flipboard.model

/**
 * Image item.
 */
class ImageItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val image: ValidImage,
    val title: String?,
    val author: AuthorCore,
    val adMetricValues: ValidAdMetrics?
) : ValidClickableItem<T>("image", core, sourceUrl), AuthorInterface {

    /**
     * Each author property reads straight from author, with no caching.
     */
    override val authorDisplayName: String? get() = author.authorDisplayName
    override val authorUsername: String? get() = author.authorUsername
    override val authorImage: ValidImage? get() = author.authorImage
    override val authorSectionLink: ValidSectionLink? get() = author.authorSectionLink

}
