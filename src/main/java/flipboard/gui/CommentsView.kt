/*
 * Shows the comments for a feed item in a RecyclerView, with an optional preview of the item above
 * them. bind must be called before anything else: it sets the lateinit section, item and handler,
 * registers the view as a commentary observer on the primary item, and calls loadComments.
 * loadComments installs an empty CommentsAdapter and fetches commentary, whose filtered results
 * reach the adapter on the main thread. When the item reports changed commentary, comments newer
 * than the adapter's attribution date are sorted and used to perform a pending scroll. The
 * observer registration is removed when the view is detached.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import comment.CommentsAdapter
import comment.MentionSuggester

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

import app.res3.IdRes

import rx.NoOpObserver
import rx.BindTransformers

import app.android.util.subscribeOnIo

/**
 * View to show comments.
 */
class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {

    val loadingIndicator: FLBusyView by bindView(IdRes.commentaryLoadingIndicator)
    val commentaryRecyclerView: RecyclerView by bindView(IdRes.commentaryRecyclerView)
    val preview: SocialItemPreview by bindView(IdRes.commentaryPreview)

    /**
     * Tablet devices outside edit mode get FixedLinearLayoutManager; editor previews and phones
     * use a plain vertical LinearLayoutManager.
     */
    private val layoutManager: LinearLayoutManager =
            if (isInEditMode || !FlipboardManager.instance.isTabletDevice) {
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL,
                        false)
            } else {
                FixedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            }
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var commentaryHandler: MentionSuggester
    private var adapter: CommentsAdapter? = null
    private var scrollPending = false
    private var configService: ConfigService? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun bind(section: Section, item: FeedItem, source: String?, handler: MentionSuggester, showPreview: Boolean) {
        this.section = section
        // Only the primary item is stored and observed, while the preview below is given the item
        // as passed in.
        this.item = item.primaryItem
        commentaryHandler = handler
        this.item.addObserver(this)

        // Items with social context or from Google Reader use their own service's config; all
        // others use the "flipboard" config, which sets the sort order in compareByDate.
        configService = if (this.item.hasSocialContext() || this.item.isGoogleReaderItem) {
            FlipboardManager.instance.getConfigService(this.item.service)
        } else {
            FlipboardManager.instance.getConfigService("flipboard")
        }
        if (showPreview && !item.isStatus) {
            preview.visibility = View.VISIBLE
            preview.setFeedItem(item)
        } else {
            preview.visibility = View.GONE
        }
        loadComments(false, source)
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Changes are ignored until loadComments or updateAdapter has created an adapter.
        val adapter = adapter ?: return
        // The changed item and each of its cross-posts are scanned, their commentary is flattened,
        // and the comments newer than the adapter's attribution date are sorted and passed to
        // scrollToCommentary on the main thread.
        val items = mutableListOf(item)
        item.crossPosts?.let { items.addAll(it) }
        val date = adapter.attributionDate
        io.reactivex.rxjava3.core.Observable.fromIterable(items)
                .subscribeOnIo()
                .flatMap { toCommentary(it) }
                .filter { commentary -> isNewerComment(date, commentary) }
                .toSortedList { lhs, rhs -> compareByDate(lhs, rhs) }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess { scrollToCommentary(adapter, it) }
                .doFinally { hideLoading() }
                .toObservable()
                .compose(BindTransformers.forView(this))
                .subscribe(NoOpObserver())
        // This header refresh runs at once, without waiting for the asynchronous chain above to
        // finish.
        adapter.refreshHeaderHolder()
    }

    override fun onDetachedFromWindow() {
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        commentaryRecyclerView.layoutManager = layoutManager
    }

    /**
     * Orders by dateCreated ascending, then flips the sign when the config asks for newest first;
     * e.g. lhs at 200 and rhs at 100 give delta 100, ascending 1, and a result of -1 with
     * newestCommentsFirst. Using only the sign avoids narrowing a Long difference to Int.
     */
    private fun compareByDate(lhs: Commentary, rhs: Commentary): Int {
        val delta = lhs.dateCreated - rhs.dateCreated
        val ascending = if (delta > 0) {
            1
        } else if (delta != 0L) {
            -1
        } else {
            0
        }
        // A null config counts as ascending order.
        return ascending * (if (configService?.newestCommentsFirst == true) -1 else 1)
    }

    private fun scrollToCommentary(adapter: CommentsAdapter, commentaries: List<*>) {
        // The scroll happens once per loadComments(true, ...) call, because the flag is cleared
        // after scrolling.
        if (scrollPending) {
            val onItem = commentaryHandler.feedItem
            // With a feed item on the handler, the view scrolls to that comment; otherwise it
            // scrolls one past the own-comment position, and a negative position such as -1 is
            // lifted to 0 so the target becomes 1.
            val position = if (onItem != null) {
                adapter.findCommentPosition(onItem)
            } else {
                1 + adapter.findOwnCommentPosition().coerceAtLeast(0)
            }
            commentaryRecyclerView.scrollToPosition(position)
            scrollPending = false
        }
    }

    /**
     * The loader is shown on subscribe and hidden on error; on success the filtered results go to
     * updateAdapter on the main thread.
     */
    fun fetchComments(source: String?) {
        FlipboardManager.instance.flapClient
                .fetchCommentary(item)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .map { filterValidResults(it) }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading() }
                .doOnSuccess { b -> updateAdapter(source, b) }
                .doOnError { hideLoadingOnError() }
                .toObservable()
                .subscribe(NoOpObserver())
    }

    /**
     * For results [a, b with a null item, c with both set], the output is [a, c]; an empty input
     * gives an empty list.
     */
    private fun filterValidResults(itemList: List<CommentaryResult.Item>): List<CommentaryResult.Item> {
        val validatedComments = mutableListOf<CommentaryResult.Item>()
        for ((i, commentResult) in itemList.withIndex()) {
            val socialCardItem = commentResult.item
            val reshareActivity = commentResult.commentary
            // The first result is always kept; later ones only when both the item and its commentary are present.
            val shouldBeAbleToDisplay = i == 0 ||
                    (socialCardItem != null && reshareActivity != null)
            if (shouldBeAbleToDisplay) {
                validatedComments += commentResult
            }
        }
        return validatedComments
    }

    private fun showLoading() {
        loadingIndicator.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingIndicator.visibility = View.GONE
    }

    private fun hideLoadingOnError() {
        loadingIndicator.visibility = View.GONE
    }

    private fun updateAdapter(source: String?, extractedComments: List<CommentaryResult.Item>) {
        loadingIndicator.visibility = View.GONE
        // loadComments normally creates the adapter first, so updateItems refreshes it in place; a
        // new adapter is built only if none exists.
        if (adapter == null) {
            adapter = CommentsAdapter(this,
                    context,
                    section,
                    item,
                    extractedComments,
                    commentaryHandler,
                    source)
        } else {
            adapter!!.updateItems(item, extractedComments, source)
        }
        commentaryRecyclerView.adapter = adapter
    }

    fun setPreviewClickListener(onClickListener: OnClickListener) {
        preview.setOnClickListener(onClickListener)
    }

    fun loadComments(scrollToCommentary: Boolean, source: String?) {
        // The adapter is created only on the first call and starts with no comments, so the list
        // is attached before the fetch returns.
        if (commentaryRecyclerView.adapter == null) {
            adapter = CommentsAdapter(this,
                    context,
                    section,
                    item,
                    emptyList(),
                    commentaryHandler,
                    source)
            commentaryRecyclerView.adapter = adapter
        }
        // The flag is read later by scrollToCommentary when commentary changes.
        scrollPending = scrollToCommentary
        fetchComments(source)
    }

    class CachedComment(val socialCardItem: FeedItem, val comment: CharSequence, val itemReplyingTo: FeedItem?)

    companion object {
        /**
         * A single shared slot for one cached comment, exposed to Java through a static getter and
         * setter.
         */
        @JvmStatic
        var commentCache: CachedComment? = null

        private fun toCommentary(itemCard: FeedItem): io.reactivex.rxjava3.core.ObservableSource<Commentary> {
            return io.reactivex.rxjava3.core.Observable.fromIterable(itemCard.commentary.commentary)
        }

        /**
         * Keeps only entries flagged as comments and strictly newer than date; an entry whose
         * dateCreated equals date is dropped.
         */
        private fun isNewerComment(date: Long, commentary: Commentary): Boolean {
            return commentary.isComment && commentary.dateCreated > date
        }
    }
}
