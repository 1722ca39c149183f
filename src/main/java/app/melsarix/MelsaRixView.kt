/*
 * Shows a user's magazines, contributor magazines and boards in a RecyclerView grid, with header
 * rows that span the full width. A single mutable item list is shared by the adapter, the drag
 * callback, the popup menus and the event handlers, and each change to it is paired with an
 * adapter notify call. setMagazines or setData fill the list. setData also turns on contributor
 * mode, which lets the user drag magazines they authored, or move them to the top. Reorders are
 * applied to the list first and then sent to the board service. While the grid is attached, board
 * events from the user's event bus remove or replace board entries by remote id.
 */
package app.melsarix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.R
import reorder.ItemDragCallback as DragCallback
import app.ads2.bindTo
import app.ads2.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.GridSpacingItemDecoration2
import flipboard.gui.MelsaRixItemView
import flipboard.gui.MenuPopup
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineActions
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.SectionRequest as BoardUpdatedEvent
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActionRequest
import flipboard.service.SectionRefreshRequest
import flipboard.service.User2 as UserSession2
import flipboard.toolbox.usage.UsageEvent
import app.melsarix.GridItem.BoardItem
import app.melsarix.GridItem.HeaderItem
import app.melsarix.GridItem.MagazineItem
import events.EditionChangedEvent
import app.android.util.MessageFormatter.format
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo

/**
 * Wraps the given RecyclerView. canReorderItems decides whether a drag helper is attached,
 * hasActionMenu is passed to each cell when it is bound, and onBoardRemovedListener receives the
 * remaining board count after each removal.
 */
class MelsaRixView(
    magazineRecyclerView: RecyclerView,
    canReorderItems: Boolean,
    private val hasActionMenu: Boolean,
    private val onBoardRemovedListener: ((Int) -> Unit)?
) {

    private val recyclerView: RecyclerView
    private val adapter: GridAdapter
    /**
     * Backing list in display order. Adapter positions and drag positions index straight into it,
     * so it must change only together with a matching adapter notification.
     */
    private val items: MutableList<GridItem>
    /**
     * False after setMagazines and true after setData. It gates isEditable and is passed to every
     * cell when it is bound.
     */
    private var contributorMode: Boolean = false
    private val gridWidth: Int
    private val columns: Int
    private val activity: FlipboardActivity
    private var listener: OnItemActionListener? = null

    /**
     * Set from a non-empty board list in setData and lowered by one per removal, never below zero.
     * setMagazines leaves it as it was.
     */
    private var boardCount: Int = 0

    /**
     * True only in contributor mode, for a MagazineItem whose author userid equals the current
     * user's uid. Headers and boards are never editable, so they can't be dragged or moved to the
     * top.
     */
    private fun isEditable(item: GridItem): Boolean =
        contributorMode
                && item is MagazineItem
                && item.magazine.author.userid == FlipboardManager.instance.currentUser.uid

    interface OnItemActionListener {
        fun onItemAction(item: GridItem)
    }

    /**
     * The click listeners are set once and read melsaRixItem when the click happens, so a recycled
     * holder acts on whatever item it was bound to last.
     */
    private inner class ItemViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(MelsaRixItemView(parent.context)) {

        private lateinit var melsaRixItem: GridItem
        private val magazineItemView: MelsaRixItemView = itemView as MelsaRixItemView
        private val actionMenu: View = itemView.findViewById(R.id.magazine_grid_action_menu)
        private var position: Int = 0


        init {
            magazineItemView.setOnClickListener { notifyItemAction(melsaRixItem) }
            // adapterPosition is read at click time, so move-to-top uses the cell's current place
            // in items even after drags.
            actionMenu.setOnClickListener { showItemMenu(melsaRixItem, adapterPosition, actionMenu) }
        }

        fun bind(melsaRixItem: GridItem, position: Int) {
            this.melsaRixItem = melsaRixItem
            this.position = position
            // The colour cycles by position. For example, with four colours, position 6 takes
            // colour index 2.
            val color = ItemMenuHelper.getColors()[position % ItemMenuHelper.getColors().size]
            magazineItemView.bindGridItem(melsaRixItem, contributorMode, hasActionMenu, color)
        }
    }

    private inner class HeaderViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_header, parent, false)) {

        private val headerTextView: TextView = itemView.findViewById(R.id.magazine_grid_header_text)

        fun bindHeader(headerRow: HeaderItem) {
            headerTextView.text = headerRow.title
        }
    }

    /**
     * Reads straight from items and also serves as the drag listener. Drags reorder items live,
     * and only the final drop is reported to the server.
     */
    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragCallback.Listener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any type other than a header gets an item holder, which covers both magazines and
            // boards.
            if (viewType == GridItem.VIEW_TYPE_HEADER) {
                return HeaderViewHolder(parent)
            } else {
                return ItemViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                holder.bindHeader(items[position] as HeaderItem)
            }
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = items[position].viewType

        override fun onDragStarted(position: Int) {
        }

        // DragCallback.Listener

        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun isDragEnabled(viewHolder: RecyclerView.ViewHolder): Boolean = isEditable(items[viewHolder.adapterPosition])

        /**
         * By the time of the drop, items already holds the new order. The dragged holder's current
         * position gives the moved magazine, and the item just before dropPosition is the one it
         * should follow. A drop at 0 sends null as the predecessor.
         */
        override fun onMoveCommitted(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val magazine = (items[draggedItemViewHolder.adapterPosition] as MagazineItem).magazine.magazineTarget
            val above = if (dropPosition == 0) null else (items[dropPosition - 1] as MagazineItem).magazine.magazineTarget
            FlipboardManager.instance.flapClient.boardService.moveMagazineAfterMagazine(magazine, above).subscribeOnIo().subscribe(EditionChangedEvent())
        }
    }

    init {
        recyclerView = magazineRecyclerView
        adapter = GridAdapter()
        items = ArrayList<GridItem>()
        activity = findActivity(magazineRecyclerView)
        // Tablets use a fixed grid width from resources, while phones use the full screen width.
        gridWidth = if (FlipboardManager.instance.isTabletDevice)
            activity.resources.getDimensionPixelSize(R.dimen.magazine_grid_tablet_width)
        else
            activity.resources.displayMetrics.widthPixels
        // Integer division drops the remainder: a width of 1080px with 300px columns gives 3
        // columns.
        columns = gridWidth / activity.resources.getDimensionPixelSize(R.dimen.magazine_grid_column_width)

        val layoutManager = GridLayoutManager(activity, columns, GridLayoutManager.VERTICAL, false)
        magazineRecyclerView.layoutManager = layoutManager
        magazineRecyclerView.addItemDecoration(GridSpacingItemDecoration2(magazineRecyclerView.context, columns))
        magazineRecyclerView.adapter = adapter
        // Headers take every column, so each one starts its own row. Every other cell takes one
        // column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (adapter.getItemViewType(position) == GridItem.VIEW_TYPE_HEADER) {
                    return columns
                }
                return 1
            }
        }

        // Subscribes each time the view attaches, keeps only BoardUpdatedEvent instances and
        // handles them on the main thread. Any other subtype falls through the when and does
        // nothing.
        magazineRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                UserSession2.eventBus.events()
                    .filter { it is BoardUpdatedEvent }
                    .map { it as BoardUpdatedEvent }
                    .bindTo(recyclerView)
                    .observeOnMainThread()
                    .doOnNext { event ->
                        when (event) {
                            is SectionRefreshRequest -> {
                                removeBoard(event.section)
                            }
                            
                            is SectionActionRequest -> {
                                refreshBoard(event.section)
                            }
                        }
                     }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                // No-op
            }
        })

        // Even with the helper attached, isDragEnabled limits dragging to editable magazines.
        if (canReorderItems) {
            val callback = DragCallback(adapter, layoutManager, true)
            ItemTouchHelper(callback).attachToRecyclerView(magazineRecyclerView)
        }
    }

    /**
     * Finds the first BoardItem with the section's remote id. A null section or a null remoteId
     * returns at once, and if nothing matches, nothing changes. On a match the item is removed,
     * the whole grid is rebound so the position-based colours are recomputed, and the listener
     * gets the new count.
     */
    private fun removeBoard(section: Section?) {
        val remoteId = section?.remoteId ?: return
        var boardIndex: GridItem? = null
        for (item in items) {
            if (item is BoardItem) {
                if (item.boardInfo.remoteid == remoteId) {
                    boardIndex = item
                    break
                }
            }
        }

        if (boardIndex != null) {
            items.remove(boardIndex)
            adapter.notifyDataSetChanged()
            boardCount = (boardCount - 1).coerceAtLeast(0)
            onBoardRemovedListener?.let {
                it(boardCount)
            }
        }
    }

    /**
     * Fetches the board by boardId on the io scheduler and handles the response on the main
     * thread. The first result replaces the BoardItem with the section's remote id at the same
     * index. If no such board is listed, the null check skips the write.
     */
    private fun refreshBoard(section: Section) {
        FlipboardManager.instance.flapClient.boardService.getBoards(section.boardId).subscribeOnIo().observeOnMainThread().doOnNext { response ->
            val tocSection = response.results.first()
            var boardIndex: GridItem? = null
            for (item in items) {
                if (item is BoardItem) {
                    if (item.boardInfo.remoteid == section.remoteId) {
                        boardIndex = item
                        break
                    }
                }
            }
            
            val boardItemIndex = items.indexOf(boardIndex)
            if (boardIndex != null) {
                items[boardItemIndex] = BoardItem(tocSection)
                adapter.notifyDataSetChanged()
            }
        }.subscribe(EditionChangedEvent())
    }

    /**
     * Builds a fresh popup for each tap. Magazines get move-to-top when editable and not already
     * first, and a settings entry when the current user is the author. Boards get an entry only
     * when they have a boardId: settings when there is no rootTopic, and customize otherwise.
     * ItemMenuHelper.show then adds its own entries. Any other item is shown with nothing added
     * here.
     */
    private fun showItemMenu(item: GridItem, position: Int, menuButton: View) {
        val menu = MenuPopup(activity, menuButton)

        if (item is MagazineItem) {
            val magazine = item.magazine
            if (isEditable(item) && position != 0) {
                menu.addItemById(R.string.move_to_top) {
                    // Same order as a drag: move locally first, then tell the server with a null
                    // predecessor.
                    items.add(0, items.removeAt(position));
                    adapter.notifyItemMoved(position, 0);
                    FlipboardManager.instance.flapClient.boardService.moveMagazineAfterMagazine(magazine.magazineTarget, null).subscribeOnIo().subscribe(EditionChangedEvent())
                }
            }
            val section = FlipboardManager.instance.currentUser.getOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
            // This owner check doesn't depend on contributor mode, so lists filled by setMagazines
            // also get the settings entry. The section is refreshed and its contributors loaded
            // before that entry is added.
            if (FlipboardManager.instance.currentUser.uid == magazine.author.userid) {
                section.tocSection.userid = magazine.author.userid
                FeedUpdater.refreshSection(section, false, false)

                section.loadContributors()
                val titleSetting = format(activity.getString(R.string.title_settings_format), magazine.title)
                menu.addItemByTitle(titleSetting) { MagazineActions.showMagazineSettings(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile") }
            }
            ItemMenuHelper.show(menu, activity, section,
                    UsageEvent.MethodEventData.overflow_menu, "profile", false)
        } else if (item is BoardItem) {
            val boardItem = item.boardInfo
            if (boardItem.boardId != null) {
                // Reuses the user's existing section for this remote id, and otherwise builds one
                // from the board info and marks it as a board feed.
                var section = FlipboardManager.instance.currentUser.findSectionByRemoteId(boardItem.remoteid)
                if (section == null) {
                    section = Section(boardItem)
                    section.tocSection.feedType = "board"
                }
                
                if (boardItem.rootTopic == null) {
                    val titleSetting = format(activity.getString(R.string.title_settings_format), boardItem.title)
                    menu.addItemByTitle(titleSetting) { BoardActions.showSectionOptions(activity, section!!, UsageEvent.MethodEventData.overflow_menu, "profile") }
                } else {
                    menu.addItemById(R.string.customize_board) { BoardCustomizePresenter.show(activity, section!!, UsageEvent.MethodEventData.overflow_menu, "profile") }
                }
                ItemMenuHelper.show(menu, activity, section!!, UsageEvent.MethodEventData.overflow_menu, "profile")
            }
        }
        menu.show()
    }


    /**
     * Forwards only magazines and boards. Without a listener, clicks are dropped.
     */
    private fun notifyItemAction(item: GridItem) {
        listener?.let {
            when (item) {
                is MagazineItem -> it.onItemAction(item)
                is BoardItem -> it.onItemAction(item)
                else -> {}
            }
        }
    }

    /**
     * Scrolls to the first magazine or board whose remote id matches, skipping headers. If nothing
     * matches, the scroll position stays as it is.
     */
    fun scrollToRemoteId(remoteId: String) {
        for ((index, item) in items.withIndex()) {
            if (item is MagazineItem) {
                if (item.magazine.remoteid == remoteId) {
                    recyclerView.scrollToPosition(index)
                    break
                }
            } else if (item is BoardItem) {
                if (item.boardInfo.remoteid == remoteId) {
                    recyclerView.scrollToPosition(index)
                    break
                }
            }
        }
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Replaces the contents with plain magazine cells and no headers. Contributor mode is off, so
     * nothing can be dragged, and a null list empties the grid.
     */
    fun setMagazines(magazineList: List<Magazine>?) {
        contributorMode = false
        items.clear()
        if (magazineList != null) {
            for (magazine in magazineList) {
                items.add(MagazineItem(magazine))
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun setListener(listener: OnItemActionListener?) {
        this.listener = listener
    }

    /**
     * Order is own magazines, then contributor magazines, then boards. A header comes before a
     * later group only when something is already above it. So with no own or contributor magazines
     * and three boards, the grid holds just three board cells and no header.
     */
    fun setData(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        contributorMode = true
        items.clear()
        for (magazine in magazineList) {
            items.add(MagazineItem(magazine))
        }

        if (!contributorMagazineList.isEmpty()) {
            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.instance.resources.getString(R.string.contributor_magazines_title)))
            }

            for (contributorMagazine in contributorMagazineList) {
                items.add(MagazineItem(contributorMagazine))
            }
        }

        if (!boardList.isEmpty()) {
            // Only a non-empty board list resets the count. An empty one keeps the previous value.
            boardCount = boardList.size

            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.instance.resources.getString(R.string.smart_magazines_title)))
            }

            for (boardItem in boardList) {
                items.add(BoardItem(boardItem));
            }
        }

        adapter.notifyDataSetChanged()
    }
}
