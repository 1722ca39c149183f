/*
 * Models a condensed feed header for a section cover, carrying the follow-button flag and whether
 * the cover is verified.
 */
package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class CoverHeaderItemModel(
        coverItem: SectionCoverItem<FeedItem>,
        val showAuthorFollowButton: Boolean
) : SectionCoverPackageItem2(FeedAdapter.ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    val isVerified = coverItem.legacyItem.verifiedType != null
}
