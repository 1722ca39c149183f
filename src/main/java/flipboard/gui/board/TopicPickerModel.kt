package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginLayout
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.collections.first

/**
 * Holds every row list a topic picker adapter can show, and uses the display mode to pick which
 * list visibleRows returns. Each change to the rows or the mode ends in a notify call on mAdapter,
 * so the adapter's view of the list stays current.
 */
class TopicPickerModel(
        private val mAdapter: TopicPickerCloud.TopicPickerAdapter,
        maxTopicRowWidth: Int,
        topicRowLayoutResId: Int,
        topicTagViewLayoutResId: Int,
        selectedTopicsHeaderTitle: String?,
        selectedMagazineHeaderTitle: String?
) {
    /**
     * Holds the non-selected groups in the order they were added. applySelection and
     * updateMagazines rebuild them in this order, after the selected group. In following modes,
     * applySelection puts new picks into the first one.
     */
    private val groups: MutableList<TopicPickerGroup> = mutableListOf<TopicPickerGroup>()
    /**
     * Holds the current picks. rebuildGroup drops from every other group any item whose remote id
     * matches one held here, so an item never shows as both picked and not picked.
     */
    private val selectedGroup: TopicPickerGroup = TopicPickerGroup(selectedTopicsHeaderTitle, selectedMagazineHeaderTitle)
    /**
     * Keyed by remoteid. setSelectedItems adds keys without clearing older ones,
     * toggleTopicSelection adds or removes a key, and showSearchResults marks a result selected
     * when any key matches its remote id.
     */
    val selectedTopicsMap: HashMap<String, TopicInfo> = HashMap()

    /**
     * In ORIGINAL_LIST base mode, rebuildGroup puts the topic rows of every group here, the
     * selected group included. Magazine rows still go to the selected or unselected magazine
     * lists, not here.
     */
    private val originalRows: MutableList<Row> = mutableListOf<Row>()

    /**
     * Caches measured tag widths by title, so each distinct title is measured only once. Two
     * topics with the same title share one cached width.
     */
    private val titleWidths: HashMap<String, Int> = HashMap()

    /**
     * mDisplayMode chooses what visibleRows returns. mBaseMode remembers the non-search mode that
     * applySelection returns to.
     */
    enum class DisplayMode {
        ORIGINAL_LIST,
        SEARCH_RESULTS,
        HIDE_ALL,
        FOLLOWING_ONLY,
        MORE_TO_FOLLOW_ONLY,
    }

    /**
     * Built from scratch by showSearchResults, and emptied by applySelection.
     */
    private val mSearchRows: ArrayList<Row> = arrayListOf()
    /**
     * Changes made while search results are shown. toggleTopicSelection moves a topic between this
     * list and the next, so a topic sits in only one of the two after each toggle.
     */
    private val mSearchSelectedTopics: ArrayList<TopicInfo> = arrayListOf()
    private val mSearchDeselectedTopics: ArrayList<TopicInfo> = arrayListOf()
    private val mSelectedTopicRows: MutableList<Row> = mutableListOf<Row>()
    private val mUnselectedTopicRows: MutableList<Row> = mutableListOf<Row>()
    private val mSelectedMagazineRows: MutableList<Row> = mutableListOf<Row>()
    private val mUnselectedMagazineRows: MutableList<Row> = mutableListOf<Row>()
    /**
     * Rows shown in FOLLOWING_ONLY mode. updateGroupRows rebuilds them from the selected topic and
     * magazine rows, capped, with MoreRow entries added.
     */
    private val mFollowingRows: MutableList<Row> = mutableListOf<Row>()
    private val mMoreToFollowRows: MutableList<Row> = mutableListOf<Row>()
    private var mDisplayMode: DisplayMode = DisplayMode.ORIGINAL_LIST
    private var mBaseMode: DisplayMode = DisplayMode.ORIGINAL_LIST

    private val tagMeasureView: TopicTagView
    private val maxRowWidth: Int

    /**
     * Inflates a row and a tag view that are never attached. They exist only to measure tag widths
     * and read the row padding.
     */
    init {
        val activity = FlipboardManager.instance.context
        val inflater = LayoutInflater.from(activity)
        val row = inflater.inflate(topicRowLayoutResId, null) as ViewGroup
        tagMeasureView = inflater.inflate(topicTagViewLayoutResId, row, false) as TopicTagView
        // Usable width inside the row padding. For example, 1000 with 16 padding on each side
        // gives 968.
        maxRowWidth = maxTopicRowWidth - row.paddingLeft - row.paddingRight
    }

    /**
     * Uses a full data-set change because the visible list may be swapped for a different one.
     */
    private fun setDisplayMode(displayMode: DisplayMode) {
        mDisplayMode = displayMode
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Fills one row greedily from the front of topicsToAdd and stops at the first topic that does
     * not fit by width or count. For example, with maxRowWidth 968 and widths 400, 400 and 300,
     * the first two fit (800), and 800 + 300 = 1100 breaks, so the third stays for the next row.
     * An empty row takes any topic that is no wider than maxRowWidth, so each call consumes at
     * least the first topic. That lets the callers' loops end.
     */
    private fun fillRow(topicRow: TopicRow, topicsToAdd: MutableList<TopicInfo>, maxTopicsPerRow: Int): Boolean {
        var added = false
        val topicAdded = mutableListOf<TopicInfo>()
        for (topic in topicsToAdd) {
            val measuredWidth = topic.measureTopicWidth()
            if (measuredWidth > maxRowWidth) {
                // this topic is too wide to fit in any row, so it is dropped
                topicAdded.add(topic)
            } else if (topicRow.width + measuredWidth <= maxRowWidth &&
                    topicRow.topics.size < maxTopicsPerRow) {
                added = true
                topicAdded.add(topic)
                topicRow.topics.add(topic)
                topicRow.width += measuredWidth
            } else {
                // this topic wouldn't fit in a row with this one, save it for later
                break
            }
        }
        // remove the consumed topics from topicsToAdd
        topicsToAdd.removeAll(topicAdded)
        // True only if at least one topic went into the row. Topics too wide to fit are consumed
        // without counting.
        return added
    }

    // builds the rows of a TopicPickerGroup and appends them to the current row lists
    private fun rebuildGroup(group: TopicPickerGroup) {
        val isSelectedGroup = group == selectedGroup
        // For a non-selected group, keeps only the topics that match no selected topic under
        // Section.FACTORY.remoteIdsMatch. The magazines on the next lines are filtered the same
        // way.
        val allTopics = if (isSelectedGroup) selectedGroup.topics else group.topics.filter { topic -> selectedGroup.topics.asSequence().none { Section.FACTORY.remoteIdsMatch(it.remoteid, topic.remoteid) } }
        val originalTopicsToAdd = allTopics.toMutableList()
        val allMagazines = if (isSelectedGroup) selectedGroup.magazines else group.magazines.filter { magazine -> selectedGroup.magazines.asSequence().none { Section.FACTORY.remoteIdsMatch(it.remoteid, magazine.remoteid) } }
        val magazinesToAdd = allMagazines.toMutableList()
        // In ORIGINAL_LIST base mode, every group's topic rows share originalRows. Otherwise they
        // are split into selected and unselected lists.
        val topicRows = when {
            mBaseMode === DisplayMode.ORIGINAL_LIST -> originalRows
            isSelectedGroup -> mSelectedTopicRows
            else -> mUnselectedTopicRows
        }
        val magazineRows = when {
            isSelectedGroup -> mSelectedMagazineRows
            else -> mUnselectedMagazineRows
        }
        // Recorded before anything is appended, so notifyItemRangeInserted gets the right start.
        // Only topic and header rows are counted, because magazine rows never go into
        // originalRows.
        val startPosition = topicRows.size
        var itemsAddedCount = 0
        val topicsToAdd = originalTopicsToAdd
        if (!group.topicGroupTitle.isNullOrBlank()) {
            // In following modes, the header is left out when the group has no topics left after
            // filtering.
            if (!isFollowingMode() || topicsToAdd.isNotEmpty()) {
                topicRows.add(HeaderRow(group.topicGroupTitle))
                itemsAddedCount++
            }
        }
        while (topicsToAdd.isNotEmpty()) {
            val topicRow = TopicRow()
            // Allows at most four tags in each topic row.
            fillRow(topicRow, topicsToAdd, 4)
            topicRows.add(topicRow)
            itemsAddedCount++
        }
        // Each magazine gets its own row under one magazine header.
        if (magazinesToAdd.isNotEmpty()) {
            magazineRows.add(HeaderRow(group.magazineGroupTitle))
            for (magazine in magazinesToAdd) {
                magazineRows.add(TopicItemRow(magazine))
            }
        }
        // Following modes show capped lists, so the capped rows for this group are rebuilt instead
        // of reporting an inserted range.
        if (isFollowingMode()) {
            updateGroupRows(group)
        } else {
            if (mDisplayMode === DisplayMode.ORIGINAL_LIST) {
                // tell the adapter about the rows added to the original list
                mAdapter.notifyItemRangeInserted(startPosition, itemsAddedCount)
            }
        }
    }

    private fun isFollowingMode(): Boolean {
        return mBaseMode === DisplayMode.FOLLOWING_ONLY || mBaseMode === DisplayMode.MORE_TO_FOLLOW_ONLY
    }

    private fun TopicInfo.measureTopicWidth(): Int {
        // Looks up the cached width by title first; a miss measures the shared tag view at
        // unconstrained size, margins included, and stores the result.
        var measuredWidth: Int? = titleWidths[title]
        if (measuredWidth == null) {
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            tagMeasureView.setTopicText(title)
            tagMeasureView.measure(widthSpec, heightSpec)
            measuredWidth = MarginLayout.getMeasuredWidthWithMargins(tagMeasureView)
            titleWidths.put(title, measuredWidth)
        }
        return measuredWidth
    }

    /**
     * Builds the capped list for one side. Collapsed shows up to 5 topic rows and 7 magazine rows,
     * header rows counted. For example, 8 topic rows collapsed give 5 rows plus a MoreRow. The
     * same 8 rows expanded give all 8 plus a MoreRow to collapse again.
     */
    private fun updateGroupRows(group: TopicPickerGroup) {
        val isSelectedGroup = group == selectedGroup
        val rows = if (isSelectedGroup) mFollowingRows else mMoreToFollowRows
        val topicRows = if (isSelectedGroup) mSelectedTopicRows else mUnselectedTopicRows
        val magazineRows = if (isSelectedGroup) mSelectedMagazineRows else mUnselectedMagazineRows
        val maxTopics = if (group.isExpandedTopics) topicRows.size else Math.min(topicRows.size, 5)
        val maxMagazines = if (group.isExpandedMagazines) magazineRows.size else Math.min(magazineRows.size, 7)
        rows.clear()
        // topics first
        rows.addAll(topicRows.subList(0, maxTopics))
        if (maxTopics < topicRows.size) {
            if (isSelectedGroup) {
                // Only the selected side's MoreRow carries a count: the group's topic total. The
                // other side uses -1.
                rows.add(MoreRow(group.topics.size, "topic", true, group))
            } else {
                rows.add(MoreRow(-1, "topic", false, group))
            }
        } else if (maxTopics > 5) {
            // expanded past the collapsed limit, so add a button to collapse again
            rows.add(MoreRow(-1, "topic", false, group))
        }
        // magazines next
        rows.addAll(magazineRows.subList(0, maxMagazines))
        if (maxMagazines < magazineRows.size) {
            if (isSelectedGroup) {
                rows.add(MoreRow(group.magazines.size, "magazine", true, group))
            } else {
                rows.add(MoreRow(-1, "magazine", false, group))
            }
        } else if (maxMagazines > 7) {
            // expanded past the collapsed limit, so add a button to collapse again
            rows.add(MoreRow(-1, "magazine", false, group))
        }
        // Notifies only when the side just rebuilt is the one on screen.
        if (isSelectedGroup && mDisplayMode === DisplayMode.FOLLOWING_ONLY ||
                !isSelectedGroup && mDisplayMode === DisplayMode.MORE_TO_FOLLOW_ONLY) {
            mAdapter.notifyDataSetChanged()
        }
    }

    val visibleRows: List<Row>
        get() {
            return when (mDisplayMode) {
                // Returns a new empty list, so HIDE_ALL shares no state with the other lists.
                TopicPickerModel.DisplayMode.HIDE_ALL -> mutableListOf()
                TopicPickerModel.DisplayMode.SEARCH_RESULTS -> mSearchRows
                TopicPickerModel.DisplayMode.FOLLOWING_ONLY -> mFollowingRows
                TopicPickerModel.DisplayMode.MORE_TO_FOLLOW_ONLY -> mMoreToFollowRows
                TopicPickerModel.DisplayMode.ORIGINAL_LIST -> originalRows
            }
        }

    fun hideAll() {
        setDisplayMode(DisplayMode.HIDE_ALL)
    }

    /**
     * Replaces the selected group's contents. rebuildGroup appends to the existing row lists and
     * does not clear them here.
     */
    fun setSelectedItems(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        selectedGroup.topics.clear()
        selectedGroup.magazines.clear()

        for (topic in topics) {
            selectedTopicsMap[topic.remoteid] = topic
        }

        for (magazine in magazines) {
            selectedTopicsMap[magazine.remoteid] = magazine
        }

        selectedGroup.topics.addAll(topics)
        selectedGroup.magazines.addAll(magazines)

        rebuildGroup(selectedGroup)
    }

    /**
     * The new group is filtered against the selection as it stands now.
     */
    fun addGroup(group: TopicPickerGroup) {
        groups.add(group)
        rebuildGroup(group)
    }

    /**
     * Returns whether the item is selected after the call. Quasi-topics can never be selected.
     * While search results are shown, the change is also recorded for applySelection.
     */
    fun toggleTopicSelection(topic: TopicInfo): Boolean {
        if (topic.isQuasiTopic()) {
            return false
        } else if (selectedTopicsMap.containsKey(topic.remoteid)) {
            selectedTopicsMap.remove(topic.remoteid)
            if (mDisplayMode === DisplayMode.SEARCH_RESULTS) {
                mSearchSelectedTopics.remove(topic)
                mSearchDeselectedTopics.add(topic)
            }
            return false
        } else {
            selectedTopicsMap.put(topic.remoteid, topic)
            if (mDisplayMode === DisplayMode.SEARCH_RESULTS) {
                mSearchSelectedTopics.add(topic)
                mSearchDeselectedTopics.remove(topic)
            }
            return true
        }
    }

    /**
     * Rebuilding runs only when something was selected during search. Otherwise the search rows
     * are dropped and the base mode is shown again.
     */
    fun applySelection() {
        if (mSearchSelectedTopics.isNotEmpty()) {
            val newTopics: List<TopicInfo> = mSearchSelectedTopics.filter { it.isTopic() }
            val newMagazines: List<TopicInfo> = mSearchSelectedTopics.filter { it.isMagazine() }
            val unselectedTopics: List<TopicInfo> = mSearchDeselectedTopics.filter { it.isTopic() }
            val unselectedMagazines: List<TopicInfo> = mSearchDeselectedTopics.filter { it.isMagazine() }
            // In following modes, new picks are flagged selected and moved to the front of the
            // first group, replacing any matching entries. Deselected items in the selected group
            // are only flagged unselected.
            if (isFollowingMode()) {
                newTopics.forEach { it.isSelected = true }
                newMagazines.forEach { it.isSelected = true }
                // Needs at least one group added through addGroup; first() throws
                // NoSuchElementException on an empty list.
                val group: TopicPickerGroup = groups.first()
                newTopics.forEach { topic ->
                    group.topics.firstOrNull { Section.FACTORY.remoteIdsMatch(topic.remoteid, it.remoteid) }?.let {
                        group.topics.remove(it)
                    }
                }
                newMagazines.forEach { magazine ->
                    group.magazines.firstOrNull { Section.FACTORY.remoteIdsMatch(magazine.remoteid, it.remoteid) }?.let {
                        group.magazines.remove(it)
                    }
                }
                group.topics.addAll(0, newTopics)
                group.magazines.addAll(0, newMagazines)
                // mark deselected items in the following section as unselected
                unselectedTopics.forEach { topic ->
                    selectedGroup.topics.firstOrNull { Section.FACTORY.remoteIdsMatch(topic.remoteid, it.remoteid) }?.let {
                        it.isSelected = false
                    }
                }
                unselectedMagazines.forEach { magazine ->
                    selectedGroup.magazines.firstOrNull { Section.FACTORY.remoteIdsMatch(magazine.remoteid, it.remoteid) }?.let {
                        it.isSelected = false
                    }
                }
            } else {
                // In other modes, new picks go to the front of the selected group.
                selectedGroup.topics.addAll(0, newTopics)
                selectedGroup.magazines.addAll(0, newMagazines)
            }
            // Every row list is cleared first because rebuildGroup only appends.
            originalRows.clear()
            mSelectedTopicRows.clear()
            mSelectedMagazineRows.clear()
            mUnselectedTopicRows.clear()
            mUnselectedMagazineRows.clear()
            rebuildGroup(selectedGroup)
            for (group in groups) {
                rebuildGroup(group)
            }
            mSearchSelectedTopics.clear()
            mSearchDeselectedTopics.clear()
        }
        mSearchRows.clear()
        // Returns from search to the remembered base mode and notifies the adapter.
        setDisplayMode(mBaseMode)
    }

    /**
     * Later rebuilds in this mode go to the capped selected and unselected lists instead of
     * originalRows.
     */
    fun showFollowingOnly() {
        setDisplayMode(DisplayMode.FOLLOWING_ONLY)
        mBaseMode = DisplayMode.FOLLOWING_ONLY
    }

    fun showMoreToFollowOnly() {
        setDisplayMode(DisplayMode.MORE_TO_FOLLOW_ONLY)
        mBaseMode = DisplayMode.MORE_TO_FOLLOW_ONLY
    }

    /**
     * Works on a copy, so filtering does not touch the caller's list. Results that match a
     * selected key are flagged selected. Only results whose feedType is "topic" or "magazine" get
     * rows.
     */
    fun showSearchResults(searchResults: List<TopicInfo>, topicsHeaderTitle: String?, magazinesHeaderTitle: String?) {
        val results = ArrayList(searchResults)
        for (topic in results.filter { topic -> selectedTopicsMap.keys.any { Section.FACTORY.remoteIdsMatch(it, topic.remoteid) } }) {
            topic.isSelected = true
        }
        val topics = results.filter { it.feedType == "topic" }.toMutableList()
        val magazines = results.filter { it.feedType == "magazine" }
        // Outside following modes, each topic result gets a row of its own.
        val maxTopicsPerRow = if (isFollowingMode()) 4 else 1
        mSearchRows.clear()
        // A header is added only when its title is non-null and it has items under it.
        if (topicsHeaderTitle != null && topics.isNotEmpty()) {
            mSearchRows.add(HeaderRow(topicsHeaderTitle))
        }
        while (topics.isNotEmpty()) {
            val topicRow = TopicRow()
            fillRow(topicRow, topics, maxTopicsPerRow)
            mSearchRows.add(topicRow)
        }
        if (magazinesHeaderTitle != null && magazines.isNotEmpty()) {
            mSearchRows.add(HeaderRow(magazinesHeaderTitle))
        }
        for (magazine in magazines) {
            mSearchRows.add(TopicItemRow(magazine))
        }
        setDisplayMode(DisplayMode.SEARCH_RESULTS)
    }

    /**
     * Flips this group's magazine expansion and rebuilds its capped rows.
     */
    fun toggleGroupFollowing(group: TopicPickerGroup) {
        group.apply {
            isExpandedMagazines = !isExpandedMagazines
        }
        updateGroupRows(group)
    }

    /**
     * Flips this group's topic expansion and rebuilds its capped rows.
     */
    fun toggleGroupMore(group: TopicPickerGroup) {
        group.apply {
            isExpandedTopics = !isExpandedTopics
        }
        updateGroupRows(group)
    }

    /**
     * Copies author, followers and tile image onto selected magazines whose remoteid is exactly
     * equal, without remoteIdsMatch, then rebuilds the rows. ORIGINAL_LIST rebuilds every group.
     * Other modes rebuild only the selected group, which also refreshes its capped rows.
     */
    fun updateMagazines(magazines: List<TopicInfo>) {
        for (magazineInfo in magazines) {
            selectedGroup.magazines.firstOrNull { it.remoteid == magazineInfo.remoteid }?.let {
                it.author = magazineInfo.author
                it.followers = magazineInfo.followers
                it.tileImage = magazineInfo.tileImage
            }
        }
        mSelectedTopicRows.clear()
        mSelectedMagazineRows.clear()
        if (mBaseMode === DisplayMode.ORIGINAL_LIST) {
            originalRows.clear()
            mUnselectedTopicRows.clear()
            mUnselectedMagazineRows.clear()
            rebuildGroup(selectedGroup)
            for (group in groups) {
                rebuildGroup(group)
            }
            mAdapter.notifyDataSetChanged()
        } else {
            rebuildGroup(selectedGroup)
        }
    }

    // Base row type (everything is a row)
    interface Row {
        /**
         * The values 0 to 3 tell TopicRow, HeaderRow, TopicItemRow and MoreRow apart.
         */
        fun getType(): Int
    }

    class TopicRow : Row {
        val topics : MutableList<TopicInfo> = mutableListOf()
        /**
         * Running sum of the measured tag widths, used by fillRow against maxRowWidth.
         */
        var width : Int = 0

        override fun getType(): Int { return 0 }
    }

    class HeaderRow(val title: String?) : Row {
        override fun getType(): Int { return 1 }
    }

    class TopicItemRow(val topicInfo: TopicInfo) : Row {
        override fun getType(): Int { return 2 }
    }

    class MoreRow(val moreCount : Int, val groupType: String, val following: Boolean, val group: TopicPickerGroup) : Row {

        override fun getType(): Int { return 3 }
        /**
         * Returns the group's expansion flag for this row's kind: topics when groupType is
         * "topic", magazines otherwise.
         */
        fun hasMore() : Boolean {
            return if (groupType == "topic") group.isExpandedTopics else group.isExpandedMagazines
        }
    }
}
