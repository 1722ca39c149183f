/*
 * Feed header row for a topic, carrying its parent section, optional subsection links and a
 * commerce flag.
 */
package app.feed.item

import flipboard.model.ValidSectionLink
import flipboard.service.Section

class FeedHeaderTopicItem internal constructor(
    val parentSection: Section?,
    val subsections: List<ValidSectionLink>?,
    private val commerceSection: Boolean
) : PackageItem(FeedAdapter.ViewType.FEED_HEADER_TOPIC, false, false, false), ItemMarker {

    val isCommerceSection: Boolean
        get() = commerceSection
}
