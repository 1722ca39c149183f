/*
 * Copies a section cover item's display fields once, at construction, into read-only properties
 * shared by cover card variants. The item registers with the given view type and three false
 * flags.
 */
package app.feed.item

import app.ads2.imageAttributionDomain
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink

/**
 * Provides base attributes common to all section cover card variants.
 */
abstract class SectionCoverPackageItem2(
    viewType: FeedAdapter.ViewType,
    val coverItem: SectionCoverItem<FeedItem>
) : PackageItem(viewType, false, false, false), CoverPackageItem {
    val image: ValidImage? = coverItem.image
    /**
     * Prefers the cover's own attribution, then the image's, then a domain derived from the
     * image's original URL, else null.
     */
    val attribution: String? = coverItem.imageAttribution
        ?: coverItem.image?.attribution
        ?: coverItem.image?.originalURL?.imageAttributionDomain()
    val title: String? = coverItem.title
    val description: String? = coverItem.description
    val authorSectionLink: ValidSectionLink? = coverItem.authorSectionLink
    val authorImage: ValidImage? = coverItem.authorImage
}
