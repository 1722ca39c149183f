/*
 * Shows a TopicPickerModel's visible rows in a RecyclerView as wrapped topic tags, section
 * headers, expand/collapse rows or image tiles, and lets the user toggle topics on and off.
 * configureTopicPicker must run first: it builds the model around the inner adapter and picks a
 * grid or list layout. Until then the adapter reports no items and the model-backed calls do
 * nothing. The adapter maps each row's getType() to a view type (0 topic row, 1 header, 3 more
 * row, any other value a tile). A tag or tile click toggles the topic in the model, reports the
 * model's selected map to the listener, then updates the clicked view.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import corelib.R
import app.android.util.getDrawableOrThrow
import app.android.util.setTextOrHide
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.gui.board.TopicPickerModel.DisplayMode
import flipboard.gui.board.TopicPickerModel.HeaderRow
import flipboard.gui.board.TopicPickerModel.MoreRow
import flipboard.gui.board.TopicPickerModel.TopicItemRow
import flipboard.gui.board.TopicPickerModel.TopicRow
import flipboard.model.TopicInfo
import app.ads2.ImageManager

class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    init {
        // Tells RecyclerView that adapter changes never resize the view itself, so it can skip
        // remeasuring itself on updates.
        setHasFixedSize(true)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * The current list model we're using; it must be set to get anything to display.
     */
    var topicPickerList: TopicPickerModel? = null

    /**
     * Listener for changes to the topic selection.
     */
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null

    /**
     * Kept here instead of being registered with View, so dispatchTouchEvent calls it on every
     * event before any child sees it.
     */
    private var onTouchListener: OnTouchListener? = null

    /**
     * Layout inflated for view type 0 in onCreateViewHolder, so configureTopicPicker must set it
     * before the adapter creates any row.
     */
    var topicRowLayoutResId = 0
    /**
     * Only affects header top padding in onBindViewHolder and is set by configureTopicPicker.
     */
    private var tileMode = false
    private val topicAdapter = TopicPickerAdapter()
    /**
     * Gains the remoteid of each topic bound into a topic row; nothing in this class removes
     * entries, so it covers everything shown so far.
     */
    val shownTopicsSet: MutableSet<String> = HashSet<String>()

    fun resetTopicPickerList() = topicPickerList?.hideAll()

    /**
     * Each call builds a new model, so any rows, groups and selection held by the previous model
     * are dropped; a null header title resource stays null rather than becoming a string.
     */
    fun configureTopicPicker(maxTopicRowWidth: Int, maxWidth: Int, topicRowLayoutResId: Int, topicTagViewLayoutResId: Int, selectedTopicsHeaderTitle: Int?, selectedMagazineHeaderTitle: Int?, enableTileMode: Boolean) {
        this.topicRowLayoutResId = topicRowLayoutResId
        val selectedTopicsHeaderTitleString = selectedTopicsHeaderTitle?.let { context.getString(it) }
        val selectedMagazineHeaderTitleString = selectedMagazineHeaderTitle?.let { context.getString(it) }
        topicPickerList = TopicPickerModel(topicAdapter, maxTopicRowWidth, topicRowLayoutResId, topicTagViewLayoutResId, selectedTopicsHeaderTitleString, selectedMagazineHeaderTitleString)
        tileMode = enableTileMode
        val singleTileWidth = context.resources.getDimensionPixelSize(R.dimen.single_tile_width)
        // Example: with single_tile_width at 150px, a maxWidth of 400 is below 450 and gives 2
        // columns, while 450 gives 3.
        val numberTilesInWidth = if (maxWidth < 3 * singleTileWidth) 2 else  3
        layoutManager = if (enableTileMode) {
            val gridLayoutManager = GridLayoutManager(context, numberTilesInWidth)
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Looks up the type at call time, so the span count follows whatever the model's
                // visible rows are when the grid lays out.
                override fun getSpanSize(position: Int): Int {
                    // Tiles take a single span, every other row takes the full width
                    return if (adapter?.getItemViewType(position) == 2) 1 else numberTilesInWidth
                }
            }
            gridLayoutManager
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        // Set after the layout manager so the first layout pass already has the chosen spans.
        adapter = topicAdapter
    }

    // Filter out topics with blank titles
    fun setTopicsAndMagazines(topics: List<TopicInfo>, magazines: List<TopicInfo>) =
        topicPickerList?.setSelectedItems(topics.filter{t -> !t.title.isNullOrBlank() }, magazines)

    fun setTopicPickerGroup(topicPickerGroup: TopicPickerGroup) = topicPickerList?.addGroup(topicPickerGroup)

    /**
     * Rebinds every row with no item animations; use it after changing the model directly.
     */
    fun refreshAdapter() = adapter?.notifyDataSetChanged()

    fun clearAndScrollToTop() {
        // The model is updated before the scroll is requested, so position 0 refers to the new
        // first row.
        topicPickerList?.applySelection()
        scrollToPosition(0)
    }

    fun showSearchResults(searchResults: List<TopicInfo>, topicQuery: String?, magazineQuery: String?) {
        topicPickerList?.showSearchResults(searchResults, topicQuery, magazineQuery)
        scrollToPosition(0)
    }

    fun updateMagazines(magazines: List<TopicInfo>) = topicPickerList?.updateMagazines(magazines)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener's return value is ignored, so it can only observe events and cannot consume
        // them; the event always continues to super.
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun setOnTouchListener(onTouchListener: OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    /**
     * Modes other than the two handled leave the model unchanged but still scroll to the top.
     */
    fun setTabDisplayMode(mode: DisplayMode) {
        when (mode) {
            DisplayMode.FOLLOWING_ONLY -> topicPickerList?.showFollowingOnly()
            DisplayMode.MORE_TO_FOLLOW_ONLY -> topicPickerList?.showMoreToFollowOnly()
            else -> {}
        }
        scrollToPosition(0)
    }

    inner class TopicPickerAdapter : RecyclerView.Adapter<ViewHolder>() {

        override fun getItemCount(): Int {
            // Zero while no model is configured, which keeps the list empty before
            // configureTopicPicker.
            return topicPickerList?.visibleRows?.size ?: 0
        }

        override fun getItemViewType(position: Int) = topicPickerList?.visibleRows?.get(position)?.getType() ?: 0

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            topicPickerList?.let { model ->
                when (getItemViewType(position)) {
                    // Each cast depends on the row's getType() matching the holder created for
                    // that type in onCreateViewHolder.
                    0 -> (holder as TopicRowViewHolder).bindRow(model.visibleRows[position] as TopicRow)
                    1 -> {
                        (holder as HeaderViewHolder).headerRowTextView.text = (model.visibleRows[position] as HeaderRow).title
                        // Example: in tile mode the first header gets space_each_side and later
                        // ones space_half; in list mode the first gets space_one_point_five and
                        // later ones space_three.
                        holder.setHeaderPaddingRes(when {
                            tileMode && position == 0 -> R.dimen.space_each_side
                            tileMode -> R.dimen.space_half
                            position == 0 -> R.dimen.space_one_point_five
                            else -> R.dimen.space_three
                        })
                    }
                    3 -> (holder as TextRowViewHolder).bindRow(model.visibleRows[position] as MoreRow)
                    else -> (holder as TileViewHolder).bindTile(model.visibleRows[position] as TopicItemRow)
                }
            }
        }

        private val onClickListener = OnClickListener { v: View -> onTopicTagClicked(v) }

        /**
         * The tag is the TopicInfo stored by bindRow; writing the toggle result back onto it keeps
         * later rebinds in step with the model.
         */
        private fun onTopicTagClicked(topicTagView: View) {
            val model = topicPickerList ?: return
            val topicInfo = topicTagView.tag as TopicInfo
            topicInfo.isSelected = model.toggleTopicSelection(topicInfo)
            // The listener runs before the tag view's selected state changes, and receives the
            // model's map as it stands after the toggle.
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(model.selectedTopicsMap, topicInfo, topicInfo.isSelected)
            topicTagView.isSelected = topicInfo.isSelected
        }

        /**
         * The view passed in is the tile's checkbox, which is shown only while the topic is
         * selected.
         */
        private val onTileClickListener : (View, TopicInfo) -> Unit = { checkbox: View, topicInfo: TopicInfo ->
            val model = topicPickerList
            if (model != null) {
                topicInfo.isSelected = model.toggleTopicSelection(topicInfo)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(model.selectedTopicsMap, topicInfo, topicInfo.isSelected)
                checkbox.visibility = if (topicInfo.isSelected) View.VISIBLE else View.GONE
            }
        }


        /**
         * Type 2 and any unknown type fall through to a tile holder, matching the else branch in
         * onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                0 -> TopicRowViewHolder(LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false), onClickListener)
                1 -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_header_row, parent, false))
                3 -> TextRowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_more_row, parent, false))
                else -> TileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_tile, parent, false), onTileClickListener)
            }
        }
    }

    inner class TopicRowViewHolder(itemView: View, onClickListener: OnClickListener) : ViewHolder(itemView) {
        /**
         * A row has four tag slots, so a TopicRow with more than four topics shows only its first
         * four.
         */
        private val topicTagViews : List<TopicTagView> by bindViews(R.id.topic_1, R.id.topic_2, R.id.topic_3, R.id.topic_4)

        init {
            topicTagViews.forEach {
                it.setOnClickListener(onClickListener)
                it.touchScalingEnabled = true
            }
        }

        fun bindRow(topicRow: TopicRow) {
            // Example: a row with two topics shows slots 0 and 1 and hides slots 2 and 3, since
            // recycled holders may still show an earlier row's tags.
            topicTagViews.forEachIndexed { index, topicTagView ->
                if (index < topicRow.topics.size) {
                    val topic = topicRow.topics[index]
                    shownTopicsSet.add(topic.remoteid)
                    topicTagView.tag = topic
                    topicTagView.setTopicText(topic.title)
                    topicTagView.isSelected = topic.isSelected
                    topicTagView.visibility = View.VISIBLE
                } else {
                    topicTagView.visibility = View.GONE
                }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        val headerRowTextView by bindView<TextView>(R.id.header_row_title)

        fun setHeaderPaddingRes(res: Int) {
            // Only the top padding changes; the other three sides keep the layout's values.
            headerRowTextView.setPadding(headerRowTextView.paddingLeft, resources.getDimensionPixelSize(res),
                    headerRowTextView.paddingRight, headerRowTextView.paddingBottom)
        }
    }

    inner class TileViewHolder(itemView: View, private val onTileClickListener: (View, TopicInfo) -> Unit) : ViewHolder(itemView) {

        private val thumbnail by bindView<ImageView>(R.id.tile_thumbnail)
        private val title by bindView<TextView>(R.id.tile_title)
        private val byLine by bindView<TextView>(R.id.tile_byLine)
        private val checkbox by bindView<ImageView>(R.id.tile_checkbox)
        private val followers by bindView<TextView>(R.id.tile_id_followers_textview)

        private fun onTileClicked(topicInfo: TopicInfo, v: View) = onTileClickListener(checkbox, topicInfo)

        fun bindTile(topicTile: TopicItemRow) {
            val topicInfo = topicTile.topicInfo
            // Set again on every bind because recycled holders must click through to the topic
            // they currently show.
            itemView.setOnClickListener { v: View -> onTileClicked(topicInfo, v) }
            title.text = topicInfo.title
            // An empty author leaves the byline blank but still laid out, while a missing follower
            // count passes null so setTextOrHide can hide that line.
            byLine.text = if (!topicInfo.author.isNullOrEmpty()) itemView.context.getString(R.string.featured_by_line, topicInfo.author) else ""
            followers.setTextOrHide(if (!topicInfo.followersFormatted.isNullOrEmpty()) itemView.context.getString(R.string.global_followers, topicInfo.followersFormatted) else null)
            ImageManager.with(context)
                    .load(topicInfo.tileImage)
                    .into(thumbnail)
            // The checkbox acts as the selection mark: it is visible only for selected topics,
            // matching what onTileClickListener sets after a click.
            checkbox.visibility = if (topicInfo.isSelected) View.VISIBLE else View.GONE
        }
    }

    inner class TextRowViewHolder(itemView: View) : ViewHolder(itemView) {

        val textView by bindView<TextView>(R.id.text_view)

        private fun onRowClicked(moreRow: MoreRow, v: View) {
            val model = topicPickerList
            // A "topic" group toggles its extra topics; any other group type toggles its following
            // list.
            if (moreRow.groupType == "topic")
                model?.toggleGroupMore(moreRow.group)
            else
                model?.toggleGroupFollowing(moreRow.group)
        }

        fun bindRow(row: MoreRow) {
            val context = itemView.context
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    context.getDrawableOrThrow(if (row.hasMore()) R.drawable.more_row_icon_more else R.drawable.more_row_icon_less), null)
            // hasMore is checked first, so a collapsed group of either type shows "see more";
            // otherwise the label depends on group type and whether the row shows followed items,
            // with moreCount passed in as text.
            textView.text = when {
                row.hasMore() -> context.getString(R.string.see_more)
                row.groupType == "topic" && row.following -> context.getString(R.string.segmented_control_topic_following, row.moreCount.toString())
                row.groupType == "topic" -> context.getString(R.string.segmented_control_topic_more)
                row.groupType == "magazine" && row.following -> context.getString(R.string.segmented_control_magazine_following, row.moreCount.toString())
                else -> context.getString(R.string.segmented_control_magazine_more)
            }
            // Replaced on each bind so the click acts on the row this recycled holder now shows.
            itemView.setOnClickListener { v: View -> onRowClicked(row, v) }
        }
    }

    /**
     * Interface implemented by any object that wants to be notified when the topic selection
     * has changed.
     */
    interface OnSelectedTopicsChangedListener {
        /**
         * Called after the model toggles a topic, with selected as its new state and
         * selectedTopics as the model's current map.
         */
        fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, selected: Boolean)
    }
}
