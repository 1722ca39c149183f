/*
 * A bottom sheet that lists the user's home sections and lets them reorder, remove, hide or unhide
 * them. Rows come from a one-off favorites fetch and from the FavoritesManager update stream, and
 * both go through populateItems, which rebuilds the list and refreshes the adapter. The inner
 * adapter is also the drag listener for the ItemTouchHelper: onItemMoved shifts the local list
 * during a drag, and onMoveCommitted sends the final move to FavoritesManager. View holders set
 * favoritesChanged and viewedHiddenIds, and the dismiss usage event reads favoritesChanged. show()
 * must run before any path that dismisses the sheet, because it is the only place dialog is
 * assigned.
 */
package flipboard.gui.board

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.dialog.AlertDialogFragment
import dialogs.ProgressDialog
import app.android.util.MessageFormatter
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ImageManager
import app.ads2.bindTo
import app.ads2.bindToActivity
import app.ads2.findActivity
import events.EditionChangedEvent
import reorder.ItemDragCallback as ReorderCallbacks
import app.res3.ColorIds
import app.res3.DrawableIds
import app.res3.IdRes
import res.LayoutIds
import app.res3.StringIds
import app.usage.UsageEvents

/**
 * When onItemRemovedDismissListener is given, the sheet runs in a reduced mode. Drag handles and
 * personalize buttons are hidden, and deleting a board calls the listener and closes the sheet.
 */
class FavoritesReorderSheet(
    internal val activity: FlipboardActivity,
    internal val navMethod: UsageEvent.MethodEventData,
    internal val onItemRemovedDismissListener: (() -> Unit)? = null
) {
    /**
     * Assigned only in show(); onPersonalizeClick and the board-delete callback dismiss it, so
     * reaching them before show() throws UninitializedPropertyAccessException.
     */
    internal lateinit var dialog: Dialog
    /**
     * Inflated without a parent; the bottom sheet dialog supplies the root's layout params in
     * show().
     */
    internal val contentView: View = LayoutInflater.from(activity).inflate(LayoutIds.favorites_reorder_view, null)
    private val countView = contentView.findViewById<TextView>(IdRes.favorites_reorder_count)!!
    private val recyclerView = contentView.findViewById<RecyclerView>(IdRes.favorites_reorder_recycler_view)!!
    /**
     * Backing list for the adapter, in order: cover stories, favorites, then an optional header
     * and hidden sections. onItemMoved edits it in place while dragging.
     */
    internal val items = mutableListOf<ReorderItem>()
    private val adapter = ReorderAdapter()
    internal val itemTouchHelper: ItemTouchHelper
    /**
     * Remote ids of hidden sections already reported as displayed, so rebinding the same row on
     * scroll sends the display event once per sheet.
     */
    internal val viewedHiddenIds = mutableSetOf<String>()
    /**
     * Set by any remove, hide or unhide tap and by each committed move; reported as success 1 or 0
     * when the sheet is dismissed.
     */
    internal var favoritesChanged = false
    internal val hasDismissListener = onItemRemovedDismissListener != null

    init {
        val manager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        with(recyclerView) {
            adapter = this@FavoritesReorderSheet.adapter
            layoutManager = manager
        }
        // Tied to contentView so the subscription ends with the view; only Loaded events rebuild
        // the rows.
        FavoritesManager.updates.events()
            .bindTo(contentView)
            .observeOnMainThread()
            .doOnNext { handleFavoritesEvent(it) }
            .subscribe(EditionChangedEvent())
        // Initial load runs on the IO thread; an error is only printed, and the list stays empty
        // until a Loaded update arrives.
        FavoritesManager.fetchFavorites()
            .subscribeOnIo()
            .observeOnMainThread()
            .subscribe(object : EditionChangedEvent<FavoritesAndOptOuts>() {
                override fun onNext(favoritesAndOptOuts: FavoritesAndOptOuts) {
                    populateItems(favoritesAndOptOuts.userFavorites, favoritesAndOptOuts.userOptOuts)
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                }
            })
        val callback = ReorderCallbacks(adapter, manager, false)
        // Built after the adapter exists; SectionViewHolder uses this helper to start a drag from
        // the handle.
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun handleFavoritesEvent(event: FavoritesManager.FavoritesEvent) {
        if (event is FavoritesManager.FavoritesEvent.Loaded) {
            populateItems(
                event.favoritesAndOptOuts.userFavorites,
                event.favoritesAndOptOuts.userOptOuts
            )
        }
    }

    private fun submitDismissEvent(di: DialogInterface) {
        val event = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
        // Success is 1 if anything was changed during this sheet's lifetime, otherwise 0.
        event[UsageEvent.CommonEventData.success] = if (favoritesChanged) 1 else 0
        event[UsageEvent.CommonEventData.target_id] = navMethod
        event.submit()
    }

    /**
     * Rebuilds every row from scratch. The cover stories row always comes first and counts as a
     * favorite, and the header is added only when there are hidden sections. Example: 3 favorites
     * and 2 opt-outs give 1 + 3 + 1 + 2 = 7 rows, with the header at index 4.
     */
    internal fun populateItems(newFavoritesList: List<Section>, newOptOutsList: List<Section>) {
        items.clear()
        items.add(ReorderItem.SectionItem(FlipboardManager.instance.user.coverStories, true))
        items.addAll(newFavoritesList.map { ReorderItem.SectionItem(it, true) })

        if (newOptOutsList.isNotEmpty()) {
            items.add(ReorderItem.HeaderItem(StringIds.hidden_sections_header))
            items.addAll(newOptOutsList.map { ReorderItem.SectionItem(it, false) })
        }
        adapter.notifyDataSetChanged()
        // The count shows only non-dynamic favorites against the configured maximum, and cover
        // stories is not part of newFavoritesList. Example: 5 favorites, one of them dynamic,
        // shows 4.
        countView.text =
            MessageFormatter.format(activity.getString(StringIds.favorites_count_format), newFavoritesList.filter { !it.meta.dynamicFeed }.size, AppSettings.config().maxFavoritesCount)
    }

    fun show() {
        // A new dialog is created on each call and replaces the stored dialog reference.
        com.google.android.material.bottomsheet.BottomSheetDialog(activity).apply {
            setContentView(contentView)
            // Any dismissal, whether by the user or by code, sends the edit-home usage event.
            setOnDismissListener {
                submitDismissEvent(it)
            }
            this@FavoritesReorderSheet.dialog = this
        }.show()
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.dynamic_home_feed_sheet
        event.submit()
    }

    /**
     * View type 1 is the header, 2 a favorite section and 3 a hidden section. Types 2 and 3 share
     * SectionViewHolder, but RecyclerView recycles holders only within the same type.
     */
    inner class ReorderAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderCallbacks.Listener {
        private inner class HeaderViewHolder(parent: ViewGroup):  RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.favorites_reorder_header, parent, false)) {
            val title = itemView as TextView
        }
        inner class SectionViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(BoardItemView(parent.context)) {
            private val sectionView = itemView as BoardItemView
            private var reorderable = false

            init {
                val height = itemView.context.resources.getDimensionPixelOffset(DrawableIds.board_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                // Temporary value; bind() recomputes it for every section.
                reorderable = true
            }

            fun bind(section: Section, isFavorite: Boolean) {
                val sectionId = section.remoteId
                // Only hidden sections not seen before in this sheet are reported as viewed.
                if (!isFavorite && sectionId !in viewedHiddenIds) {
                    viewedHiddenIds += sectionId
                    val event = UsageEvents.createSectionEvent(
                        UsageEvent.EventCategory.general,
                        UsageEvent.EventAction.display_item, section
                    )
                    event[UsageEvent.CommonEventData.type] =
                        UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed
                    event.submit()
                }
                // Only the user's own favorites can be dragged: not cover stories, not dynamic
                // feeds, and never in dismiss-listener mode. This matches the filter
                // onMoveCommitted uses to compute indices.
                reorderable = !section.isCoverStoriesFeed && !section.meta.dynamicFeed && isFavorite && !hasDismissListener
                // Every row except cover stories has the remove/add button.
                sectionView.removeButton.visibility = if (!section.isCoverStoriesFeed) View.VISIBLE else View.GONE
                // INVISIBLE keeps the handle's space so non-draggable rows stay aligned with
                // draggable ones. In dismiss-listener mode the handle is removed entirely.
                sectionView.reorderHandleView.visibility =
                    if (reorderable) View.VISIBLE else if (hasDismissListener) View.GONE else View.INVISIBLE
                val shouldShowPersonalizeButton =
                    section.isPersonalizeForYou && !section.isEmptyBoard() && !hasDismissListener
                sectionView.titleIconView.visibility =
                    if (shouldShowPersonalizeButton) View.VISIBLE else View.GONE
                sectionView.personalizeButton.visibility =
                    if (shouldShowPersonalizeButton) View.VISIBLE else View.GONE
                // Favorites show a remove icon and hidden sections an add icon; onRemoveClick
                // branches on the same flag.
                sectionView.removeButton.setImageResource(
                    if (isFavorite) ColorIds.ic_remove else ColorIds.ic_add
                )
                sectionView.titleTextView.text = if (section.isDynamicTodayFeed) section.authorName else section.displayTitle
                // Falls back to the configured default magazine image when the section has no
                // table-of-contents image.
                val image = section.getTocItem()?.availableImage
                if (image != null) {
                    ImageManager.with(activity).load(image).centerCrop().into(sectionView.itemImageView)
                } else {
                    ImageManager.with(activity).load(AppSettings.config().defaultMagazineImageURLString)
                        .centerCrop().into(sectionView.itemImageView)
                }

                // Listeners are set again on every bind because holders are reused for other
                // sections; each lambda captures the current section and flag.
                sectionView.personalizeButton.setOnClickListener { onPersonalizeClick(section, it) }
                sectionView.removeButton.setOnClickListener { onRemoveClick(isFavorite, section, it) }
                sectionView.reorderHandleView.setOnTouchListener { view, motionEvent -> onReorderTouch(view, motionEvent) }
            }

            /**
             * The sheet is dismissed first, which also sends its dismiss usage event, before the
             * customize screen opens.
             */
            private fun onPersonalizeClick(section: Section, view: View) {
                dialog.dismiss()
                BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
            }

            /**
             * Starts the drag as soon as a finger touches the handle. Returning false leaves the
             * touch unconsumed.
             */
            private fun onReorderTouch(view: View, motionEvent: MotionEvent): Boolean {
                if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) itemTouchHelper.startDrag(this)
                return false
            }

            fun isReorderable() = reorderable

            /**
             * favoritesChanged is set as soon as the button is tapped, before any menu choice or
             * confirmation.
             */
            private fun onRemoveClick(isFavorite: Boolean, section: Section, view: View) {
                favoritesChanged = true
                if (isFavorite) {
                    // A dynamic favorite can only be hidden forever. Nothing here calls
                    // populateItems, so the rows change only through handleFavoritesEvent.
                    if (section.meta.dynamicFeed) {
                        val event = UsageEvents.createSectionEvent(
                            UsageEvent.EventCategory.general,
                            UsageEvent.EventAction.enter,
                            section
                        )
                        event[UsageEvent.CommonEventData.type] =
                            UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert
                        event.submit()

                        MenuPopup(activity, view).apply {
                            addItemById(StringIds.hide_forever) {
                                // The progress dialog is closed in doFinally, so it is closed on
                                // both success and error.
                                activity.newProgressBuilder().show()
                                FavoritesManager.optOutSection(section)
                                    .observeOnMainThread()
                                    .bindTo(contentView)
                                    .doFinally { activity.dismissProgressDialog() }
                                    .subscribe(EditionChangedEvent())

                                val event = UsageEvents.createSectionEvent(
                                    UsageEvent.EventCategory.general,
                                    UsageEvent.EventAction.tap_action,
                                    section
                                )
                                event[UsageEvent.CommonEventData.type] =
                                    UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm
                                event.submit()
                            }
                        }.show()
                    } else {
                        // A non-empty board offers two choices: remove it from home or delete the
                        // board. Every other favorite goes straight to the remove confirmation.
                        if (section.isBoard() && !section.isEmptyBoard()) {
                            MenuPopup(activity, view).apply {
                                addItemByTitle(activity.getString(StringIds.action_sheet_remove_from_home)) {
                                    showRemoveMenu(section)
                                }
                                addItemByTitle(activity.getString(StringIds.action_sheet_delete_section)) {
                                    BoardActions.confirmDeleteBoard(
                                        section,
                                        activity,
                                        section.boardId,
                                        navMethod,
                                        "edit_home"
                                    ) { newFavoritesList, newOptOutsList ->
                                        populateItems(newFavoritesList, newOptOutsList)
                                        if (hasDismissListener) {
                                            onItemRemovedDismissListener?.invoke()
                                            dialog.dismiss()
                                        }
                                    }
                                }
                            }.show()
                        } else {
                            showRemoveMenu(section)
                        }
                    }
                } else {
                    // Tapping add on a hidden dynamic section unhides it through
                    // fetchSectionFavorite, with a progress dialog shown until the call finishes.
                    if (section.meta.dynamicFeed) {
                        val event = UsageEvents.createSectionEvent(
                            UsageEvent.EventCategory.general,
                            UsageEvent.EventAction.tap_action,
                            section
                        )
                        event[UsageEvent.CommonEventData.type] =
                            UsageEvent.EventDataType.dynamic_home_feed_unhide
                        event.submit()

                        activity.newProgressBuilder().show()
                        FavoritesManager.fetchSectionFavorite(section)
                            .observeOnMainThread()
                            .bindTo(contentView)
                            .doFinally { onHideDone() }
                            .subscribe(EditionChangedEvent())
                    }
                }
            }

            private fun onHideDone() {
                activity.dismissProgressDialog()
            }

            /**
             * Shows a confirmation dialog. RemoveFromHomeDialogAction receives the section, this
             * holder and the sheet so it can act on the confirmed removal.
             */
            fun showRemoveMenu(section: Section) {
                AlertDialogFragment().apply {
                    setTitle(itemView.findActivity().resources.getString(StringIds.action_sheet_remove_from_home))
                    setMessage(StringIds.remove_from_home_message)
                    setPositiveButton(StringIds.remove_from_home_confirm)
                    setListener(RemoveFromHomeDialogAction(section, this@SectionViewHolder, this@FavoritesReorderSheet))
                    show(itemView.findActivity(), "remove_from_home")
                }
            }
        }


        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // The when is exhaustive over the two ReorderItem kinds used here, so no else branch
            // is needed.
            return when (val item = items[position]) {
                is ReorderItem.HeaderItem -> 1
                is ReorderItem.SectionItem -> if (item.isFavorite) 2 else 3
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any view type other than 1, meaning 2 or 3, gets a section holder.
            return if (viewType == 1) HeaderViewHolder(parent) else SectionViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item =  items[position]
            // Both the holder and the item are type-checked; if they don't match, the row is left
            // unbound.
            if (holder is SectionViewHolder && item is ReorderItem.SectionItem) {
                holder.bind(item.section, item.isFavorite)
            } else if (holder is HeaderViewHolder && item is ReorderItem.HeaderItem) {
                holder.title.setText(item.titleRes)
            }
        }

        /**
         * Only section rows whose last bind marked them reorderable can be dragged; headers never
         * can.
         */
        override fun isDragEnabled(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder is SectionViewHolder && viewHolder.isReorderable()
        }

        /**
         * By now onItemMoved has already reordered items, so both indices are looked up in the
         * post-drag list. Each index counts only non-dynamic, non-cover-stories sections. Example:
         * items [cover, D (dynamic), A, B] filter to [A, B], so items[2], which is A, maps to 0.
         * An item outside that filtered list gives -1.
         */
        override fun onMoveCommitted(
            fromPosition: Int,
            fromHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            toHolder: RecyclerView.ViewHolder
        ) {
            // Stays open until the move request finishes or fails, through doFinally.
            val progressDialog = ProgressDialog()
            progressDialog.setProgressMessage(StringIds.reordering_progress)
            progressDialog.show(activity, "reordering")
            favoritesChanged = true
            // Positions are counted among the user's own favorites only
            FavoritesManager.moveFavorite(
                items.filterIsInstance<ReorderItem.SectionItem>()
                    .filter { !it.section.meta.dynamicFeed && !it.section.isCoverStoriesFeed }
                    .indexOf(items[fromPosition]),
                items.filterIsInstance<ReorderItem.SectionItem>()
                    .filter { !it.section.meta.dynamicFeed && !it.section.isCoverStoriesFeed }
                    .indexOf(items[toPosition])
            )
                .subscribeOnIo()
                .observeOnMainThread()
                .doFinally { progressDialog.dismiss() }
                .bindToActivity(activity)
                .subscribe(RemoveFromHomeErrorHandler(this@FavoritesReorderSheet))
        }

        /**
         * Drag state changes need no handling here.
         */
        override fun onDragStateChanged(type: Int) {
        }

        /**
         * Keeps items in step with the on-screen order during a drag, one step at a time. Example:
         * moving from 3 to 2 in [cover, A, B, C] removes C, leaving [cover, A, B], then inserts it
         * at 2, giving [cover, A, C, B].
         */
        override fun onItemMoved(
            fromHolder: RecyclerView.ViewHolder,
            toHolder: RecyclerView.ViewHolder
        ) {
            val removedItem = items.removeAt(fromHolder.bindingAdapterPosition)
            items.add(toHolder.bindingAdapterPosition, removedItem)
            // The positions are read before RecyclerView applies the move, so they still match the
            // indices used for the list edit above.
            notifyItemMoved(fromHolder.bindingAdapterPosition, toHolder.bindingAdapterPosition)
        }
    }
}
