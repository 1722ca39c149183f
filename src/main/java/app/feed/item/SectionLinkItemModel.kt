/*
 * Holds the display fields of a section link inside a feed package under the ITEM_SECTION view
 * type, plus a mutable selection flag read through isSelected and written through setSelected.
 */
package app.feed.item

import app.ads2.prependSmallHash
import app.feed.item.FeedAdapter.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidSectionLink

class SectionLinkItemModel(item: SectionLinkItem<FeedItem>, isInGroup: Boolean)
    : PackageItemHolder<SectionLinkItem<FeedItem>>(ViewType.ITEM_SECTION, item, isInGroup) {
    val image = item.image
    /**
     * Topic feeds get a small hash prepended to the title; every other feed type keeps the title
     * as is.
     */
    val title: CharSequence = when {
        item.feedType == "topic" -> item.title.prependSmallHash()
        else -> item.title
    }
    val authorName = item.authorDisplayName
    val authorImage = item.authorImage
    private val sectionLink: ValidSectionLink = item.sectionLink
    private val remoteId: String = sectionLink.remoteId
    private val followers: Int? = item.followers
    private var selected: Boolean = false

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
