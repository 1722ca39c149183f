/*
 * Wraps a set of feed items as one home carousel cover that can be marked selected, keeping them
 * as CoverItem wrappers ordered by image area with the largest first. The companion decides which
 * item kinds may go into such a cover.
 */
package app.feed.item

import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem

class CarouselCoverItem(override val items: List<ValidItem<FeedItem>>) :
    PackageItem(FeedAdapter.ViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false),
    ItemMarker, ItemListProvider, SelectableItem {

    /**
     * Built once from items. Items without an image count as area 0 and sort last, and sortedWith
     * keeps the input order for equal areas.
     */
    private val sortedItemList: List<CoverItem> = items.map { CoverItem(it) }.sortedWith(AreaComparator())

    private var selected = false

    val sortedItems: List<CoverItem>
        get() = sortedItemList

    override fun setSelected(isSelected: Boolean) {
        this.selected = isSelected
    }

    override fun isSelected(): Boolean = selected

    /**
     * Orders items by image area, largest first.
     */
    class AreaComparator : Comparator<CoverItem> {

        /**
         * Compares the second argument's area against the first, which makes the order descending:
         * o at 10x10 (100) and o1 at 20x20 (400) give compareValues(400, 100) > 0, so o goes after
         * o1.
         */
        override fun compare(o: CoverItem, o1: CoverItem): Int {
            val area1 = o1.image?.let { it.originalWidth * it.originalHeight } ?: 0
            val area2 = o.image?.let { it.originalWidth * it.originalHeight } ?: 0
            return compareValues(area1, area2)
        }

    }

    companion object {

        fun isEligible(item: ValidItem<FeedItem>): Boolean {
            return item is PostItem || item is AudioItem || item is VideoItem ||
                    item is AlbumItem || item is ImageItem || item is StatusItem ||
                    item is SectionLinkItem
        }

        fun isSupported(item: ValidItem<FeedItem>): Boolean = isEligible(item)

    }

}
