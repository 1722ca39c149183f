/*
 * Shows a vertical list of topic boards in which header entries and board entries share one
 * backing list, so group headers sit inline with their boards. setBoards replaces that list and
 * forces a full rebind. The inner adapter then picks a header or board view holder from each
 * entry's runtime type. Board rows color their titles and pick a subtitle from the entry's
 * subclass, its subsections and its follower count. Each row stores its entry in the view tag so
 * the click listener can pass it to onBoardClick.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.bindView
import flipboard.gui.bindColor as lazyColor
import flipboard.gui.bindDimen as lazyDimen
import flipboard.gui.lazyString
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import res.R
import app.android.util.MessageFormatter
import app.android.util.getThemeDataValue
import app.android.util.setTextOrHide

/**
 * A vertical recycler view of [TopicInfo]s.
 */
class BoardsRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    /**
     * Format strings, the dimension and the gray color are resolved lazily on first use.
     */
    private val followersFormat by lazyString(R.string.followers_format)
    private val withOneAndMoreFormat by lazyString(R.string.board_with_one_subsection_and_more_format)
    private val withTwoAndMoreFormat by lazyString(R.string.board_with_two_subsections_and_more_format)
    /**
     * Top margin given to every header except the one at position 0, which separates consecutive
     * groups.
     */
    private val marginBetweenGroups by lazyDimen(R.dimen.toolbar_icon_padding)
    private val defaultHeaderColor by lazyColor(R.color.gray_medium)
    /**
     * Theme colors are resolved once, at construction, from this view's context theme.
     */
    private val defaultBoardColor = context.getThemeDataValue(R.attr.boardDefaultColor)
    private val relatedHeaderColor = context.getThemeDataValue(R.attr.boardRelatedHeaderColor)
    private val searchResultColor = context.getThemeDataValue(R.attr.boardSearchResultColor)
    private val adapter = BoardsAdapter()

    /**
     * The adapter reads this list directly. In this file it is only replaced, through setBoards,
     * and never mutated in place.
     */
    private var boards: List<TopicInfo> = emptyList()

    /**
     * Set list of boards to display, can be either boards or search results.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        // A full notify is needed because the list is swapped without any diffing, so every
        // visible row must rebind from the new list.
        adapter.notifyDataSetChanged()
    }

    /**
     * Called when the user clicks on an item.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null

    init {
        // A fixed size lets the recycler skip relaying itself out when the adapter contents
        // change.
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        addItemDecoration(GridSpacingItemDecoration(1, resources.getDimensionPixelSize(R.dimen.board_list_item_spacing)))
        overScrollMode = View.OVER_SCROLL_NEVER
        setAdapter(adapter)
    }

    /**
     * @property isRelatedResult Whether this is a primary or related result.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    /**
     * Group header to display above boards.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {

        /**
         * The title is copied into the inherited TopicInfo field, which is the field the header
         * holder reads.
         */
        init {
            this.title = title
        }
    }

    /**
     * @property colorResId Theme attribute for the title color.
     */
    class CustomBoardInfo(title: String, var colorResId: Int = R.attr.boardDefaultColor) :
        TopicInfo() {

        /**
         * The title is stored the same way as for headers, so board rows read it through
         * board.title.
         */
        init {
            this.title = title
        }
    }

    /**
     * Adapter for [TopicInfo]s. Creates a [BoardViewHolder] for
     * [TopicInfo] and a [HeaderViewHolder] for
     * [BoardsRecyclerView.HeaderInfo].
     */
    inner class BoardsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * View type ids are 0 for headers and 1 for every other entry, including search results
         * and custom boards.
         */
        private var headerViewType = 0
        private val boardViewType = 1
        override fun getItemCount(): Int {
            return boards.size
        }

        override fun getItemViewType(position: Int): Int {
            // The type is chosen by runtime class, so a HeaderInfo at any position becomes a
            // header row.
            return if (boards[position] is HeaderInfo) headerViewType else boardViewType
        }

        override fun onBindViewHolder(holder: ViewHolder, i: Int) {
            // The holder type follows the entry type chosen in getItemViewType, which is why the
            // entry is cast to HeaderInfo here.
            if (holder is HeaderViewHolder) {
                holder.bind(boards[i] as HeaderInfo, i)
            } else if (holder is BoardViewHolder) {
                holder.bind(boards[i])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == headerViewType) HeaderViewHolder(parent) else BoardViewHolder(
                parent
            )
        }
    }

    /**
     * ViewHolder for [BoardsRecyclerView.HeaderInfo].
     */
    private inner class HeaderViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.board_list_header_item, parent, false)) {
        private val titleTextView: TextView by bindView(R.id.section_title)

        /**
         * Sets [BoardsRecyclerView.HeaderInfo] properties on views.
         */
        fun bind(headerInfo: HeaderInfo, i: Int) {
            val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // The margin is set on every bind because recycled holders keep their earlier layout
            // params. For example, a header at position 0 gets 0, and one at position 5 gets
            // toolbar_icon_padding.
            layoutParams.topMargin = if (i > 0) marginBetweenGroups else 0
            // Related-result headers use the theme's related color. All other headers use the gray
            // resource.
            titleTextView.setTextColor(if (headerInfo.isRelatedResult) relatedHeaderColor else defaultHeaderColor)
            titleTextView.text = headerInfo.title
        }
    }

    /**
     * ViewHolder for [TopicInfo].
     */
    private inner class BoardViewHolder(parent: ViewGroup) : ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.board_list_item, parent, false)) {
        private val titleTextView: TextView by bindView(R.id.title)
        private val subtitleTextView: TextView by bindView(R.id.subtitle)

        /**
         * Sets [TopicInfo] properties on views.
         */
        fun bind(board: TopicInfo) {
            val view = titleTextView
            // Color precedence: related search results come first, then custom boards with their
            // own theme attribute, then the default. A SearchResultTopicInfo that is not related
            // falls through to the default color.
            val color: Int = when {
                board is SearchResultTopicInfo && board.isRelatedResult -> searchResultColor
                // This is resolved per bind because each custom board can name a different theme
                // attribute.
                board is CustomBoardInfo -> context.getThemeDataValue(board.colorResId)
                else -> defaultBoardColor
            }
            view.setTextColor(color)
            titleTextView.text = board.title
            val subsections = board.subsections
            // Subtitle precedence: a custom board gets empty text or a placeholder, depending on
            // topic-locale support. Otherwise the first subsection titles are used, then a
            // follower count, and finally null.
            val subtitleText: String? = when {
                board is CustomBoardInfo -> when {
                    FlipboardManager.instance.isTopicLocaleSupported() -> ""
                    else -> context.getString(R.string.create_placeholder_summary)
                }
                subsections != null && !subsections.isEmpty() -> when {
                    // Three or more subsections name only the first two through the two-title
                    // format. Exactly one subsection uses the one-title format.
                    subsections.size > 1 -> MessageFormatter.format(
                        withTwoAndMoreFormat,
                        subsections[0].title,
                        subsections[1].title
                    )
                    else -> MessageFormatter.format(withOneAndMoreFormat, subsections[0].title)
                }
                // A board with zero or negative followers reaches the null case and gets no
                // subtitle text.
                board.followers >= 1 -> MessageFormatter.format(
                    followersFormat,
                    SectionCoverUtil.formatCompactNumber(board.followers)
                )
                else -> null
            }
            subtitleTextView.setTextOrHide(subtitleText)
            // The tag holds the bound entry, so the one click listener set in init reports
            // whichever board the row currently shows.
            itemView.tag = board
        }

        init {
            // Each holder creates its listener once. The listener reads the tag at click time
            // instead of capturing a board, so it stays correct after rebinding. Clicks do nothing
            // while onBoardClick is null.
            itemView.setOnClickListener { view ->
                onBoardClick?.invoke(view.tag as TopicInfo)
            }
        }
    }
}
