/*
 * Feeds a RecyclerView of explore groups, one row per group. setFolders turns config folders into
 * ExploreViewItem groups. A group with id "tv" is shown in a TvHomeView; any other group gets a
 * list view driven by a ContentDrawerAdapter over its items. buildDrawerItems flattens a folder's
 * sections into headers and sections ordered by subhead. groupBricks merges consecutive brick
 * sections into two- or three-column rows by changing the sections in place. groups is the only
 * state: setFolders replaces it and notifies the whole adapter, and indexOfGroup and getGroupTitle
 * read it by position.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import app.res3.StringIds
import tvhome.TvHomeView

/**
 * activity is used to inflate rows and is handed to every child adapter and TvHomeView.
 */
class ContentDrawerAdapter2(private val activity: FlipboardActivity) : RecyclerView.Adapter<ExploreViewHolder>() {
    /**
     * Empty until setFolders is called, so the adapter shows nothing before then.
     */
    private var groups: List<ExploreViewItem> = emptyList()

    /**
     * Buckets sections by subhead, keeping first-seen order through the LinkedHashMap. For
     * example, subheads "", "Sections", "Tech", "Sections" give the empty-subhead bricks first,
     * then a SECTIONS header over both Sections entries, then a TECH header.
     */
    private fun buildDrawerItems(sections: List<ConfigSection>): List<ContentDrawerListItem> {
        val items = ArrayList<ContentDrawerListItem>()
        // A null subhead is a valid key; its sections are listed without a header.
        val lookup: MutableMap<String?, MutableList<ConfigSection>> = LinkedHashMap()
        for (section in sections) {
            if (section.subhead !in lookup) {
                lookup[section.subhead] = ArrayList()
            }
            val sectionsWithSameSubhead = lookup[section.subhead]
            sectionsWithSameSubhead!!.add(section)
        }

        // "top"
        lookup.remove("")?.filter { it.brick != null }?.let { justBrickSections ->
            if (justBrickSections.isNotEmpty()) {
                // Only the empty-subhead bucket supplies bricks, and only its sections that have
                // one. Its sections without a brick are dropped, because the key has already been
                // removed from lookup.
                items.addAll(groupBricks(justBrickSections.toMutableList()))
            }
        }

        // first pass
        arrayOf("Sections", "Publishers").forEach {
            // These two buckets come next in this fixed order, whatever their first-seen position.
            // Only sections with a remoteid are kept, and a bucket with none is removed without
            // adding anything.
            lookup.remove(it)?.filter { it.remoteid != null }?.let { justRemoteIdSections ->
                if (justRemoteIdSections.isNotEmpty()) {
                    items.add(ContentDrawerListItemHeader(it.toUpperCase(), null))
                    items.addAll(justRemoteIdSections)
                }
            }
        }

        // everything else
        for ((key, sectionsWithThisSubhead) in lookup) {
            // The remaining buckets follow in first-seen order. The empty key is already gone, so
            // only the null key is listed without a header.
            val justRemoteIdSections = sectionsWithThisSubhead.filter { it.remoteid != null }
            if (justRemoteIdSections.isNotEmpty()) {
                if (key != null && key.isNotEmpty()) {
                    items.add(ContentDrawerListItemHeader(key.toUpperCase(), null))
                }
                items.addAll(justRemoteIdSections)
            }
        }

        return items
    }

    /**
     * Returns -1 when no group has that id.
     */
    fun indexOfGroup(groupId: String): Int {
        return groups.indexOfFirst { it.groupId == groupId }
    }

    fun getGroupTitle(position: Int): String = groups[position].title

    /**
     * Each bind builds a fresh ContentDrawerAdapter for the row's items; presenter rows are told
     * they were navigated to.
     */
    override fun onBindViewHolder(holder: ExploreViewHolder, position: Int) {
        if (holder is ExploreViewHolder.PresenterViewHolder) {
            holder.presenter.onNavigated(null, null)
        } else if (holder is ExploreViewHolder.ListViewHolder) {
            val exploreSpotlight = groups[position].itemList
            val adapter = ContentDrawerAdapter(activity, exploreSpotlight, groups[position].groupId, true)
            holder.listView.setAdapter(adapter)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreViewHolder {
        // viewType 1 matches getItemViewType's value for the "tv" group.
        return if (viewType == 1) {
            ExploreViewHolder.PresenterViewHolder(TvHomeView(activity, false))
        } else {
            val openMagazinesLayout = LayoutInflater.from(activity).inflate(StringIds.explore_list_view, parent, false)
            ExploreViewHolder.ListViewHolder(openMagazinesLayout)
        }
    }

    /**
     * Folders are handled in order, and a null entry throws at the assertion. The exploreSpotlight
     * list is shared: the "new" group holds that same list object, so spotlight carousels added by
     * later folders also show up in it.
     */
    fun setFolders(configContentGuideSections: List<ConfigFolder?>) {
        val exploreSpotlight = ArrayList<ContentDrawerListItem>()
        val mutableGroups = ArrayList<ExploreViewItem>()
        for (collection in configContentGuideSections) {
            // Add exploreSpotlight cards to the start of the list.
            if (collection!!.isGroup("exploreSpotlight")) {
                val justBrickSections = collection.sections?.filter { it!!.brick != null }
                if (justBrickSections != null && justBrickSections.isNotEmpty()) {
                    // Each carousel is inserted at index 0, so a later spotlight folder appears
                    // before an earlier one.
                    exploreSpotlight.add(0, CarouselCard().also { it.sections = justBrickSections })
                }
            } else if (collection.isGroup("new")) {
                val guideSwitch = GuideSwitch()
                exploreSpotlight.add(ContentDrawerListItemHeaderWithGuideSwitcher(guideSwitch))
                // Here the sections are asserted non-null and placed after the guide-switch
                // header.
                exploreSpotlight.addAll(buildDrawerItems(collection.sections!!))
                mutableGroups.add(ExploreViewItem(collection.title, collection.groupid, exploreSpotlight))
            } else if (!collection.isGroup("simplifiedui") && !collection.sections.isNullOrEmpty()) {
                mutableGroups.add(ExploreViewItem(if (collection.title.isNullOrEmpty()) "..." else collection.title,
                        collection.groupid, buildDrawerItems(collection.sections)))
            }
        }
        // The whole list is swapped and fully re-notified, with no per-item diff.
        groups = mutableGroups
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = groups.size

    override fun getItemViewType(position: Int): Int {
        // Every group other than "tv" uses the list layout.
        return if (groups[position].groupId == "tv") 1 else 2
    }

    companion object BrickGrouper {
        /**
         * Walks the list once. A section whose brick has perRow 2 or 3 gets a DualBrick or
         * TripleBrick wrapping its own brick, which absorbs the following sections whose bricks
         * share that perRow. For example, perRow values 3,3,3,3 give one triple and a lone triple,
         * and 2,2,2 give a pair and a lone pair. The same list is changed and returned.
         */
        private fun <T : ContentDrawerListItem> groupBricks(items: MutableList<T>): MutableList<T> {
            var lastSubhead: String? = null
            val itemsToTakeOut: MutableList<T> = ArrayList()
            var i = 0
            while (i < items.size) {
                val item = items[i]
                val nextItem = if (i + 1 < items.size) items[i + 1] else null
                if (item.getItemType() == 4) {
                    val itemAsSection = item as ConfigSection
                    // merge bricks laid out 2 or 3 per row
                    itemAsSection.brick?.let { brick ->
                        if (brick.perRow == 2) {
                            val twoBrick = DualBrick()
                            twoBrick.setBrick(itemAsSection.brick)
                            if (nextItem != null && nextItem.getItemType() == 4) {
                                val nextItemAsSection = nextItem as ConfigSection
                                val brickToMerge = nextItemAsSection.brick
                                if (brickToMerge != null && brickToMerge.perRow == 2) {
                                    twoBrick.childBrick = brickToMerge
                                    brickToMerge.section = nextItemAsSection
                                    itemsToTakeOut.add(nextItem)
                                    i++
                                }
                            }
                            // The section now carries the wrapper, with or without a merged
                            // partner.
                            itemAsSection.brick = twoBrick
                        } else if (brick.perRow == 3) {
                            val threeBrick = TripleBrick()
                            threeBrick.setBrick(itemAsSection.brick)
                            if (nextItem != null && nextItem.getItemType() == 4) {
                                val nextItemAsSection = nextItem as ConfigSection
                                val brickToMerge = nextItemAsSection.brick
                                if (brickToMerge != null && brickToMerge.perRow == 3) {
                                    threeBrick.secondColumn = brickToMerge
                                    brickToMerge.section = nextItemAsSection
                                    itemsToTakeOut.add(nextItem)
                                    i++
                                }
                            }
                            // If a second column was merged, i has already moved past it, so
                            // items[i + 1] is the item after that one.
                            if (i + 1 < items.size) {
                                // possible third column
                                val nextNextItem = items[i + 1]
                                if (nextNextItem.getItemType() == 4) {
                                    val nextNextItemAsSection = nextNextItem as ConfigSection
                                    val brickToMerge = nextNextItemAsSection.brick
                                    if (brickToMerge != null && brickToMerge.perRow == 3) {
                                        threeBrick.thirdColumn = brickToMerge
                                        brickToMerge.section = nextNextItemAsSection
                                        itemsToTakeOut.add(nextNextItem)
                                        i++
                                    }
                                }
                            }
                            itemAsSection.brick = threeBrick
                        }
                    }
                    // After a section whose subhead is kept, a section with the same subhead has
                    // its subhead cleared, so A, A, A, B becomes A, null, null, B.
                    if (lastSubhead != null && lastSubhead == itemAsSection.subhead) {
                        itemAsSection.subhead = null
                    } else {
                        lastSubhead = itemAsSection.subhead
                    }
                }

                // group recursively
                if (item.getItemType() == 3 && item.getChildren() != null) {
                    // Items with children are grouped the same way, and their child lists are
                    // changed in place.
                    groupBricks(item.getChildren())
                }
                i++
            }
            // remove items
            items.removeAll(itemsToTakeOut)
            return items
        }
    }

}
