/*
 * Builds and feeds a RecyclerView listing the playable videos that follow the current item in a
 * section: moreVideosSection when given, otherwise originSection. A SectionActions over that
 * section serves the adapter as next-page loader and info-row action handler. subscribe() starts
 * the flow: it listens to the section's load events, appending videos from load-more items and
 * rebuilding the list when a non-load-more load ends, then calls refresh(). refresh() builds from
 * cached items or asks FeedUpdater to refresh the section. setCurrentItem rebuilds around a new
 * item, unsubscribe() disposes the stream, and tapping a video opens it in the video activity.
 */
package flipboard.activities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.util.MessageFormatter
import app.android.util.getThemeDataValue
import app.android.util.nullIfBlank
import app.android.util.observeOnMainThread
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent
import app.ads2.SectionActions
import app.ads2.VideoActivityLauncher
import app.ads2.VideoPlaybackChecker
import app.ads2.bindToView
import app.res3.ColorRes
import app.res3.DrawableIds
import app.res3.StringRes
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Shows a list of more videos from a section next to the current video.
 */
internal class VideoPlaylistController(private val activity: FlipboardActivity,
                                       private val originSection: Section,
                                       private val moreVideosSection: Section?,
                                       private val navFrom: String,
                                       private var currentFeedItem: FeedItem?) {

    /**
     * The section containing the set of video items this controller is displaying.
     */
    private val section = moreVideosSection ?: originSection

    /**
     * Full-size vertical list with the theme's list background; getRecyclerView() hands it to the
     * host.
     */
    private val recyclerView: RecyclerView = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        setBackgroundColor(activity.getThemeDataValue(ColorRes.list_background))
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(SpacingItemDecoration())
    }

    /**
     * Uses the recycler view as its content view and media_player as navigation context; the
     * adapter calls its loadNextPage near the list end.
     */
    private val playbackController = SectionActions(
            activity = activity,
            parentSection = null,
            section = section,
            onUserSelectedSubsection = null,
            model = null,
            navFromItem = null,
            contentView = recyclerView,
            notifyMutedSourcesChanged = null,
            navContext = "media_player",
            similarArticleHandler = null
    )

    private val adapter = VideoListAdapter(actionHandler = playbackController,
            onClickVideo = ::onClickVideo)

    /**
     * Null until subscribe() runs; kept so unsubscribe() can dispose it.
     */
    private var subscription: Disposable? = null

    init {
        recyclerView.adapter = adapter
    }

    /**
     * Fills the adapter with the playable videos that follow the current item in [section].
     */
    private fun populateVideoItems() {
        val item = currentFeedItem
        // Group items are expanded into their children so nested videos are listed; items without
        // children stand for themselves.
        val sectionItems = section.getItems()
                .flatMap { sectionItem ->
                    sectionItem.items ?: listOf(sectionItem)
                }

        // Grab section items that follow the currently selected video.
        val listItems = sectionItems.subList(fromIndex = sectionItems.indexOf(item) + 1,
                toIndex = sectionItems.size)
                .mapNotNull { feedItem ->
                    if (section.isItemFiltered(feedItem)) {
                        // Skip any feed items that should be filtered out.
                        null
                    } else {
                        // Keeps only playable URL videos. The range starts at indexOf(item) + 1,
                        // so a current item at index 2 of 10 lists items 3 to 9, while a null or
                        // missing one (index -1) lists the whole section.
                        feedItem.toVideoUrlItem()
                    }
                }

        // Header to show in the list.
        val headerTitle = section.displayTitle
                ?.nullIfBlank()?.let { displayTitle ->
                    MessageFormatter.format(activity.getString(StringRes.more_videos_from_section_format), displayTitle)
                } ?: activity.getString(StringRes.more_videos)

        // The header falls back to the generic more-videos text when the section title is null or
        // blank; the current item is passed so the adapter can place its info row above the
        // header.
        adapter.setItems(currentFeedItem, listItems, headerTitle)
    }

    /**
     * Returns null, so mapNotNull drops the item, unless it is a URL video, not from youtube.com,
     * and the playback checker accepts its parsed URL and MIME type.
     */
    private fun FeedItem.toVideoUrlItem() = (this.toVideoItem(false) as? VideoUrlItem<FeedItem>)
            ?.takeIf { item ->
                item.sourceDomain != "youtube.com" && VideoPlaybackChecker.canPlay(Uri.parse(item.videoUrl), item.mimeType)
            }

    /**
     * Refresh the list of items on this VideoPlaylistController.
     */
    private fun refresh() {
        // For an empty section a refresh is requested instead, and the list is rebuilt when the
        // subscription sees the non-load-more End event.
        if (section.getItems().isNotEmpty()) {
            populateVideoItems()
        } else {
            FeedUpdater.refreshSectionDefaults(section, false, false)
        }
    }

    fun getRecyclerView() = recyclerView

    fun subscribe() {
        // Handlers touch the adapter, so events are observed on the main thread.
        subscription = section.loadEventsSubject
                .events()
                .observeOnMainThread()
                .doOnNext { loadEvent ->
                    when (loadEvent) {
                        is Section.ItemEvent.Item -> {
                            // Fresh loads are left to the End branch; the current item is skipped
                            // so it is not listed below its own info row.
                            if (loadEvent.isLoadMore && !section.isItemFiltered(loadEvent.item) &&
                                    loadEvent.item != currentFeedItem) {

                                // Add the playable videos contained in the loaded item.
                                (loadEvent.item.items ?: listOf(loadEvent.item))
                                        .mapNotNull { item -> item.toVideoUrlItem() }
                                        .forEach { item -> adapter.addVideoItem(item) }
                            }
                        }
                        is Section.ItemEvent.End -> {
                            // A completed initial or refresh load rebuilds the whole list; a
                            // finished load-more needs nothing because its items were appended as
                            // they arrived.
                            if (!loadEvent.isLoadMore) {
                                populateVideoItems()
                            }
                        }
                        else -> Unit
                    }
                }
                .bindToView(recyclerView)
                .subscribeWith(EditionChangedEvent())

        // Runs after subscribing so load events caused by a section refresh reach the handler
        // above.
        refresh()
    }

    fun unsubscribe() {
        // Does nothing if subscribe() was never called.
        subscription?.dispose()
    }

    fun setCurrentItem(feedItem: FeedItem?) {
        // Rebuilds the list around the new item, then scrolls to the top, where its info row sits.
        currentFeedItem = feedItem
        refresh()
        recyclerView.scrollToPosition(0)
    }

    private fun onClickVideo(feedItem: ValidItem<FeedItem>) {
        // Starts playback immediately with comments open, passing the origin section id and the
        // optional more-videos section id.
        VideoActivityLauncher.startVideoActivity(
                activity = activity,
                originSectionId = originSection.remoteId,
                videoSectionId = moreVideosSection?.remoteId,
                itemId = feedItem.id,
                item = feedItem.legacyItem,
                legacyPartnerId = feedItem.legacyItem.videoUrl,
                navFrom = navFrom,
                openComments = true,
                playImmediately = true,
                playbackStartMethod = UsageEvent.PlaybackStartMethodData.item.name)
    }

    /**
     * Decorates [recyclerView] with dividers between all items and spacing above all items after the
     * first.
     */
    private inner class SpacingItemDecoration : androidx.recyclerview.widget.RecyclerView.ItemDecoration() {
        /**
         * Height of the gap reserved above each item after the first.
         */
        private val topSpacing = activity.resources.getDimensionPixelSize(DrawableIds.item_spacing)
        private val paint = Paint().apply { color = activity.getThemeDataValue(ColorRes.divider) }

        override fun getItemOffsets(outRect: Rect, view: View, parent: androidx.recyclerview.widget.RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
            val index = parent.getChildAdapterPosition(view)
            // Adapter position 0 gets no offset; every other item gets topSpacing above it.
            outRect.set(0, if (index == 0) 0 else topSpacing, 0, 0)
        }

        override fun onDraw(canvas: Canvas, parent: androidx.recyclerview.widget.RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
            val childCount = parent.childCount
            if (childCount > 0) {
                for (i in 0 until childCount) {
                    val child = parent.getChildAt(i)
                    // Dividers are drawn only above items after the first.
                    if (parent.getChildAdapterPosition(child) > 0) {
                        val left = 0f
                        val right = parent.width.toFloat()
                        // The rectangle spans from topSpacing above the margin edge down to it,
                        // filling the gap from getItemOffsets; e.g. child top 300, margin 0,
                        // spacing 16 paints y 284 to 300.
                        val top = child.top.toFloat() - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                        val bottom = top + topSpacing
                        canvas.drawRect(left, top - topSpacing, right, bottom - topSpacing, paint)
                    }
                }
            }
        }
    }
}
