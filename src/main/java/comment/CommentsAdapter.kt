/*
 * Turns a list of commentary result items into a flat list of rows for a RecyclerView: a header,
 * an optional quote, nested comment replies, overflow rows, revealed hidden comments, reply
 * buttons and related magazines. The constructor and updateItems feed rebuildDisplayList, which
 * fills displayList and commentItemMap; getItemViewType maps each row to an enum ordinal,
 * onCreateViewHolder picks the holder for it and onBindViewHolder binds the row. The sets
 * expandedItems and revealedHiddenItems and the showThreadHeader flag persist across rebuilds, so
 * the rows a user has opened stay open. Loading, blocking and deleting run on the IO scheduler,
 * return on the main thread, then rebuild or refetch.
 */
package comment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import commentholders.CommentOverflowViewHolder
import commentholders.HiddenCommentOverflowViewHolder
import commentholders.RelatedMagazinesViewHolder
import commentholders.ReplyToThreadViewHolder
import commentholders.ThreadOverflowViewHolder
import commentholders.HeaderViewHolder
import flipboard.gui.dialog.AlertDialogFragment
import app.ads2.findActivity
import app.android.util.format
import comment.CommentaryItemType as ItemViewType
import comment.LocalCommentaryHeaderItem as HeaderItem
import comment.CommentOverflowRow as CommentOverflowItem
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.CommentsView
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.SocialHelper
import app.ads2.bindToView
import events.EditionChangedEvent
import resources.R
import app.usage.UsageEvents

/**
 * Also acts as the listener for header, overflow, hidden-comment and vote events from its view
 * holders, so those holders call back into this adapter to change the row list.
 */
class CommentsAdapter(
    internal val commentsView: CommentsView,
    context: Context,
    internal val section: Section,
    internal var feedItem: FeedItem,
    private var items: List<CommentaryResult.Item>,
    private var commentaryHandler: MentionSuggester,
    private var fromUser: String?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    HeaderViewHolder.Listener,
    ThreadOverflowViewHolder.Listener,
    CommentOverflowViewHolder.Listener,
    CommentViewHolder.VoteListener,
    HiddenCommentOverflowViewHolder.Listener {

    /**
     * Keep a reference to the header view (first item) while it is attached.
     */
    private var headerHolder: HeaderViewHolder? = null

    /**
     * While true, only the first result item is expanded and the rest collapse into a single
     * ThreadOverflowItem. Only false is ever assigned here, either because the first item has no
     * comments or because the overflow row was tapped, so once cleared it stays cleared across
     * later updateItems calls.
     */
    private var showThreadHeader = true

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Row list whose indices are the adapter positions. rebuildDisplayList replaces it completely;
     * only showHiddenComments edits it in place.
     */
    private val displayList: ArrayList<CommentListItem> = ArrayList()

    // label strings
    private val flagInappropriateLabel: String = context.resources.getString(R.string.flag_inappropriate)
    private val removeCommentLabel: String = context.resources.getString(R.string.action_sheet_remove_comment)
    private val blockUserLabel: String = context.resources.getString(R.string.block_user_with_name)

    /**
     * Result items whose full comment list was requested. Membership suppresses the
     * CommentOverflowItem and allows hidden comments to be offered.
     */
    private val expandedItems: MutableSet<CommentaryResult.Item> = linkedSetOf()
    /**
     * Result items whose hidden comments the user chose to reveal; these are then listed as
     * ordinary rows on every rebuild.
     */
    private val revealedHiddenItems: MutableSet<CommentaryResult.Item> = linkedSetOf()

    /**
     * Maps each displayed Commentary to the result item that owns it, so deleteComment can remove
     * the comment from the right item.
     */
    private val commentItemMap: MutableMap<Commentary, CommentaryResult.Item> = linkedMapOf()

    init {
        // Builds rows at construction so getItemCount is valid before the first layout pass.
        rebuildDisplayList()
    }

    /**
     * The id is the position itself, so a row's id changes whenever rows before it are inserted or
     * removed.
     */
    override fun getItemId(position: Int) = position.toLong()
    override fun getItemCount() = displayList.size
    /**
     * The enum ordinal is the view type; onCreateViewHolder converts it back with values(), so
     * both rely on the same enum order.
     */
    override fun getItemViewType(position: Int) = displayList[position].viewType.ordinal

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // rebuildDisplayList always puts the header row first, which is what makes this cast at
        // position 0 hold.
        if (holder.adapterPosition == 0) {
            headerHolder = holder as HeaderViewHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            headerHolder = null
        }
    }

    /**
     * Returns null and does nothing when the header is not currently attached.
     */
    fun refreshHeaderHolder(): Unit? = headerHolder?.refresh()

    // region: Binding

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A when on every enum constant used as an expression, so adding a constant to the enum
        // requires a new branch here.
        return when (ItemViewType.values()[viewType]) {
            // Both header kinds share one holder; onBindViewHolder calls a different bind method
            // for each.
            ItemViewType.LOCAL_COMMENTARY_HEADER,
            ItemViewType.GLOBAL_COMMENTARY_HEADER,
            -> HeaderViewHolder(
                this,
                inflater.inflate(R.layout.social_card_activity_header_item, parent, false)
            )
            // Comments and the synthetic quote share the comment layout and holder.
            ItemViewType.COMMENT, ItemViewType.QUOTE -> {
                CommentViewHolder(
                    commentaryHandler,
                    this,
                    inflater.inflate(
                        R.layout.social_card_activity_user_comment,
                        parent,
                        false
                    )
                )
            }
            ItemViewType.COMMENT_OVERFLOW -> CommentOverflowViewHolder(
                this,
                inflater.inflate(R.layout.social_card_activity_comment_overflow, parent, false)
            )
            ItemViewType.REPLY_TO_THREAD_BUTTON -> ReplyToThreadViewHolder(
                parent.context,
                inflater.inflate(R.layout.social_card_activity_reply_thread_item, parent, false)
            )
            ItemViewType.THREAD_OVERFLOW -> ThreadOverflowViewHolder(
                this,
                inflater.inflate(R.layout.social_card_activity_thread_overflow, parent, false)
            )
            ItemViewType.HIDDEN_COMMENT_OVERFLOW -> {
                HiddenCommentOverflowViewHolder(
                    this,
                    inflater.inflate(HiddenCommentOverflowViewHolder.layout, parent, false)
                )
            }
            ItemViewType.RELATED_MAGAZINES -> RelatedMagazinesViewHolder(
                inflater.inflate(R.layout.social_card_activity_related_magazines_item, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each row class is cast to the holder created for its view type; if a row's viewType and
        // class disagree, the cast throws.
        when (val item = displayList[position]) {
            is HeaderItem -> {
                val headerHolder = holder as HeaderViewHolder
                headerHolder.bind(item.section, item.item)
            }
            is GlobalCommentaryHeaderItem -> {
                val headerHolder = holder as HeaderViewHolder
                headerHolder.bindCommentaryResultItem(item.commentaryResultItem)
            }
            is QuoteItem -> {
                val quoteHolder = holder as CommentViewHolder
                quoteHolder.bind(item.quote, item.replyItem, item.indentationLevel)
                // Reassigned on every bind because holders are recycled; the action opens the
                // options menu for whatever comment the holder now shows.
                quoteHolder.replyClickAction = {
                    showCommentOptions(quoteHolder)
                }
            }
            is ReplyToThreadButtonItem -> {
                val replyButtonHolder = holder as ReplyToThreadViewHolder
                replyButtonHolder.bind(item.feedItem, commentaryHandler, item.commentCount, item.isMainConversation)
            }
            is ThreadOverflowItem -> {
                val threadOverflowHolder = holder as ThreadOverflowViewHolder
                threadOverflowHolder.bind(item.threadOverflowCount)
            }
            is CommentReplyRow -> {
                val commentReplyHolder = holder as CommentViewHolder
                commentReplyHolder.bind(item.displayComment, item.replyItem, item.indentationLevel, item.replyComment)
                commentReplyHolder.replyClickAction = {
                    showCommentOptions(commentReplyHolder)
                }
            }
            is CommentOverflowItem -> {
                val overflowHolder = holder as CommentOverflowViewHolder
                overflowHolder.bind(item.resultItem, item.overflowCount)
            }
            is HiddenCommentOverflowItem -> {
                (holder as HiddenCommentOverflowViewHolder).bind(item)
            }
            is RelatedMagazinesItem -> {
                val relatedMagazinesViewHolder = holder as RelatedMagazinesViewHolder
                relatedMagazinesViewHolder.bind(item.relatedMagazineList, section, feedItem)
            }
        }
    }

    // endregion

    // region: Data handling

    fun updateItems(feedItem: FeedItem, resultItemList: List<CommentaryResult.Item>, fromUser: String?) {
        // The fields must be assigned before the rebuild because it reads them. This method does
        // not notify the RecyclerView; the caller has to.
        this.feedItem = feedItem
        this.items = resultItemList
        this.fromUser = fromUser
        rebuildDisplayList()
    }

    private fun rebuildDisplayList() {
        displayList.clear()

        val headerItem = HeaderItem(section, feedItem)
        displayList.add(headerItem)

        if (items.isEmpty()) {
            return
        }

        // Result items with no FeedItem borrow the adapter's feedItem, so their rows and reply
        // button still have an item to point to.
        items.forEach { resultItem ->
            if (resultItem.item == null) {
                resultItem.item = feedItem
            }
            resultItem.commentary.forEach {
                commentItemMap[it] = resultItem
            }
        }

        // A null commentary list keeps the thread header; only an empty list of comments turns it
        // off. For example, with items [A with no comments, B, C], the result is header, A's rows,
        // then a global header and the rows for B and for C.
        val firstItemComments = items[0].commentary?.filter(Commentary::isComment)
        if (firstItemComments != null && firstItemComments.isEmpty()) {
            showThreadHeader = false
        }

        // The first result item is always expanded as the primary conversation; the others get
        // their own header and rows only when the thread header is off.
        items.forEachIndexed { index, item ->
            if (index == 0) {
                addResultItemRows(item, true)
            } else {
                if (!showThreadHeader) {
                    displayList.add(GlobalCommentaryHeaderItem(item))
                    addResultItemRows(item, false)
                }
            }
        }

        // With the thread header on and, say, three result items, one ThreadOverflowItem(2) stands
        // for the two collapsed items and a view event is logged.
        if (showThreadHeader && items.size > 1) {
            displayList.add(ThreadOverflowItem(items.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow")
                .submit()
        }

        // Related magazines come only from the first result item and are always the last row.
        val relatedMagazines = shareMagazines
        if (relatedMagazines.isNotEmpty()) {
            displayList.add(RelatedMagazinesItem(relatedMagazines))
        }
    }

    private fun addResultItemRows(item: CommentaryResult.Item, primary: Boolean) {
        val actualParent = feedItem.findOriginal()
        // A quote row appears only for the primary item when it is an attribution tweet whose
        // original differs from it and is not retweet text. The quote is a synthetic Commentary
        // copied from the original item.
        if (primary && feedItem.isAttributionTweet && actualParent != feedItem && !feedItem.primaryItem.isRetweetText) {
            val quoteCommentary = Commentary().apply {
                authorDisplayName = actualParent.authorDisplayName
                text = actualParent.plainText
                userid = actualParent.userid
                dateCreated = actualParent.dateCreated
                isResponse = true
                service = actualParent.service
            }
            displayList.add(QuoteItem(quoteCommentary, feedItem))
        }

        // Top-level rows skip hidden comments and comments by blocked users; each one starts its
        // own tree at indentation 0 with itself as parent.
        val comments = item.commentary?.filter { it.isComment && !it.hidden && (FlipboardManager.instance.currentUser.isBlockedUser(it.userid).not()) }.orEmpty()
        comments.forEach {
            addCommentTree(it, item, 0, it)
        }

        // countNestedReplies counts every comment-type commentary at any depth, hidden ones
        // included. For example, commentCount 10 with two top-level comments that each have one
        // reply gives 10 - 4 = 6 overflow comments.
        val nestedRepliesToItem = countNestedReplies(item)
        val overflow = item.commentCount - nestedRepliesToItem
        // The overflow row is offered only for the "flipboard" service and only until the full
        // list has been requested for this item.
        if ("flipboard" == feedItem.service && expandedItems.contains(item).not() && overflow > 0) {
            displayList.add(CommentOverflowItem(item, overflow))
        }

        // Hidden comments are considered only after expansion: first as one
        // HiddenCommentOverflowItem, then, once revealed, as individual rows at indentation 0.
        val hiddenComments = item.commentary.filter { it.isComment && it.hidden }
        if (expandedItems.contains(item) && hiddenComments.isNotEmpty()) {
            if (revealedHiddenItems.contains(item).not()) {
                displayList.add(HiddenCommentOverflowItem(item, hiddenComments))
            } else {
                hiddenComments.forEach {
                    val hiddenReplyRow = CommentReplyRow(it, item.item, 0, it)
                    displayList.add(hiddenReplyRow)
                }
            }
        }

        // The reply button receives the count of visible top-level comments, and primary as its
        // main-conversation flag.
        item.item?.let { currentItem ->
            if (currentItem.canReply && !FlipboardManager.instance.currentUser.isCommentingDisabled) {
                displayList.add(ReplyToThreadButtonItem(currentItem, comments.size, primary))
            }
        }
    }

    /**
     * Adds rows depth-first, each comment before its replies, and records the owning result item
     * for every row added.
     */
    private fun addCommentTree(replyComment: Commentary, item: CommentaryResult.Item, indentationLevel: Int, parentComment: Commentary) {
        val row = CommentReplyRow(replyComment, item.item, indentationLevel, parentComment)
        displayList.add(row)
        commentItemMap[replyComment] = item

        // replies are only expanded up to two levels below a top-level comment
        if (indentationLevel <= 1) {
            // Expanding only at levels 0 and 1 means rows reach indentation 2 at most; deeper
            // replies are not listed.
            val replies = replyComment.referredByItems
            if (replies != null) {
                for (commentary in replies) {
                    val level = indentationLevel + 1
                    // Level-1 replies carry the top-level comment as parent; level-2 replies pass
                    // themselves.
                    addCommentTree(commentary, item, level, if (level == 1) parentComment else commentary)
                }
            }
        }
    }

    /**
     * Counts the comment itself plus all comment-type descendants, without the depth limit used
     * for display. A comment with two replies, one of which has a reply, counts 4.
     */
    private fun countReplies(comment: Commentary): Int {
        var count = 1

        val replies = comment.referredByItems
        if (replies != null) {
            for (i in replies.filter(Commentary::isComment)) { count += countReplies(i) }
        }
        return count
    }

    private fun countNestedReplies(resultItem: CommentaryResult.Item): Int {
        return resultItem.commentary.filter(Commentary::isComment).sumOf { countReplies(it) }
    }

    /**
     * The item is marked expanded before the request, so a later rebuild drops its overflow row
     * whether or not the load succeeds.
     */
    override fun loadOverflowComments(commentOverflowHolder: CommentOverflowViewHolder) {
        val resultItem = commentOverflowHolder.resultItem ?: return
        val feedItem = resultItem.item ?: return

        expandedItems.add(resultItem)
        commentOverflowHolder.loadingIndicator.visibility = View.VISIBLE

        FlipboardManager.instance.flapClient.api.getComments(feedItem.id)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { response ->
                val commentsFromItem = response.items[0].commentary
                // Only the first item of the response is used; its commentary replaces the result
                // item's list.
                applyLoadedComments(resultItem, commentsFromItem)
            }
            .doFinally {
                // Runs on success and on failure, so the spinner never stays visible after the
                // request ends.
                commentOverflowHolder.loadingIndicator.visibility = View.GONE
            }
            .subscribe(EditionChangedEvent())
    }

    /**
     * Replaces the comment list in place with a copy that excludes blocked users, then rebuilds
     * and redraws every row.
     */
    fun applyLoadedComments(resultItem: CommentaryResult.Item, list: List<Commentary>) {
        val filtered = list.filterNot { FlipboardManager.instance.currentUser.isBlockedUser(it.userid) }
        resultItem.commentary.clear()
        resultItem.commentary.addAll(filtered)

        expandedItems.add(resultItem)
        rebuildDisplayList()
        notifyDataSetChanged()
    }

    // endregion

    // region: Helpers

    internal fun blockAuthor(comment: Commentary) {
        // After a successful block, comments are fetched again through the view so the blocked
        // author's comments disappear.
        FlipboardManager.instance.flapClient.api.blockUsers(listOf(comment.userid), "flipboard")
            .subscribeOnIo()
            .observeOnMainThread()
            .bindToView(commentsView)
            .doOnComplete { commentsView.fetchComments(null) }
            .subscribe(EditionChangedEvent())
    }

    internal fun deleteComment(activity: FlipboardActivity, holder: CommentViewHolder) {
        // Captures the current feedItem so the request uses the item shown when delete was chosen.
        val feedItem = feedItem
        // The holder stays busy until the request fails; on success the rebuild rebinds all rows.
        holder.setBusy(true)
        FlipboardManager.instance.flapClient.api.removeReply(feedItem.feedItemSocialId, holder.comment.id)
            .subscribeOnIo()
            .observeOnMainThread()
            .bindToView(commentsView)
            .doOnError {
                holder.setBusy(false)
                val string = activity.getString(R.string.error_short_title_format)
                val format = activity.getString(R.string.remove_button)
                activity.toaster.showError(format(string, format))
            }.doOnNext {
                // The comment is removed from its owning result item through commentItemMap, then
                // the rows are rebuilt locally before comments are fetched again.
                commentItemMap[holder.comment]?.removeComment(holder.comment)
                rebuildDisplayList()
                notifyDataSetChanged()
                commentsView.fetchComments(fromUser)
            }.subscribe(EditionChangedEvent())
    }

    private fun showCommentOptions(holder: CommentViewHolder): Boolean {
        // One slot for remove when deletion is allowed, two for block and flag when the comment is
        // reportable, and one for share. A deletable, reportable comment yields four: remove 0,
        // block 1, flag 2, share 3.
        val count = (if (holder.comment.canDelete) 1 else 0) + 0 + (if (SocialHelper.isReportableComment(holder.comment)) 2 else 0) + 1

        val actions = arrayOfNulls<CharSequence>(count)
        // Options that are not offered keep position -1, which is passed to CommentMenuListener
        // as-is.
        var removePos = -1
        var blockPos = -1
        var flagPos = -1
        var sharePos = -1

        var pos = 0
        if (holder.comment.canDelete) {
            removePos = pos++
            actions[removePos] = removeCommentLabel
        }

        if (SocialHelper.isReportableComment(holder.comment)) {
            blockPos = pos++
            actions[blockPos] = format(blockUserLabel, holder.comment.authorDisplayName)
            flagPos = pos++
            actions[flagPos] = flagInappropriateLabel
        }

        sharePos = pos
        actions[sharePos] = commentsView.resources.getString(R.string.share_comment)

        val activity = holder.itemView.findActivity()
        val dialog = AlertDialogFragment()
        dialog.setItems(actions)
        dialog.setCallback(
            CommentMenuListener(
                flagPos,
                holder,
                this,
                activity,
                removePos,
                blockPos,
                sharePos
            )
        )
        dialog.show(activity, "comment_options")
        return count != 0
    }

    /**
     * Splices rows in place instead of rebuilding, and records the reveal so later rebuilds list
     * the same rows.
     */
    override fun showHiddenComments(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        val resultItem = hiddenCommentOverflow.resultItem
        revealedHiddenItems.add(resultItem)
        // The index must be read before removal, because the revealed rows are inserted at that
        // same position.
        val position = displayList.indexOf(hiddenCommentOverflow)
        displayList.remove(hiddenCommentOverflow)
        notifyItemRemoved(position)
        val revealRows = hiddenCommentOverflow.hiddenCommentsList.map { commentary -> CommentReplyRow(commentary, resultItem.item, 0, commentary) }
        displayList.addAll(position, revealRows)
        // Separate remove and range-insert notifications let the RecyclerView animate only the
        // changed rows.
        notifyItemRangeInserted(position, revealRows.size)
        UsageEvents.createItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, feedItem, null)
            .set("number_items", revealRows.size)
            .submit()
    }

    /**
     * Gives the item's creation date only when its caption is shown in the attribution and its
     * text is non-empty; otherwise 0.
     */
    val attributionDate: Long
        get() = if (!feedItem.getHideCaptionInAttribution() && !feedItem.plainText.isNullOrEmpty()) {
            feedItem.dateCreated
        } else {
            0
        }

    /**
     * Tapping the thread overflow clears the thread header, so every result item is shown with its
     * own global header.
     */
    override fun onThreadOverflowTapped() {
        showThreadHeader = false
        rebuildDisplayList()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow")
            .submit()
    }

    /**
     * Returns position of last comment in the list by the current user.
     */
    fun findOwnCommentPosition(): Int {
        // Scans from the end and matches by author display name against the account screen name.
        // After previous(), nextIndex() is the index of the row just returned. The result is -1
        // with no account or no match.
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
        var position = -1
        if (account != null) {
            val iterator: MutableListIterator<CommentListItem> = displayList.listIterator(displayList.size)
            while (iterator.hasPrevious()) {
                val item = iterator.previous()
                if (item is CommentReplyRow && item.displayComment.authorDisplayName == account.getScreenName()) {
                    position = iterator.nextIndex().toInt()
                    break
                }
            }
        }
        return position
    }

    /**
     * Returns the index of the last comment row whose replyItem equals the given item, or -1.
     */
    fun findCommentPosition(feedItem: FeedItem): Int {
        val iterator: MutableListIterator<CommentListItem> = displayList.listIterator(displayList.size)
        while (iterator.hasPrevious()) {
            val item = iterator.previous()
            if (item is CommentReplyRow && item.replyItem == feedItem) {
                return iterator.nextIndex().toInt()
            }
        }
        return -1
    }

    /**
     * Collects a Magazine for each share-type commentary on the first result item that has a
     * magazine section link.
     */
    private val shareMagazines: List<Magazine>
        get() {
            if (items.isNotEmpty()) {
                val comments = items[0].commentary
                val shareComments = comments.filter(Commentary::isShare)
                val magazines = mutableListOf<Magazine>()
                shareComments.forEach { commentary ->
                    commentary.findMagazineSectionLink()?.let {
                        magazines.add(Magazine(it))
                    }
                }
                return magazines.toList()
            }
            return emptyList()
        }

    override fun shareCard(activity: FlipboardActivity, isRetitle: Boolean) {
        // Shares the whole feed item, tagged with "social_card" as its source.
        SocialHelper.shareWithService(activity, section, feedItem, "social_card")
    }

    override fun onVote(activity: FlipboardActivity, comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        // The usage event and the local vote state are updated inside the trailing block passed to
        // voteComment, not before the call; a FailedVoteLogger for the comment is also passed.
        with(SocialHelper) { comment.voteComment(
            activity,
            vote,
            FailedVoteLogger(comment)
        ) {
            UsageEvents.createItemEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, feedItem, null)
                .set(UsageEvent.CommonEventData.method, voteAction)
                .submit()
            comment.setUserVoteState(vote)
        } }
    }

    // endregion

    companion object
}
